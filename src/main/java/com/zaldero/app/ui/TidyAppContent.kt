/*
 * Builds one screen of the tidy app from the current UiState: it works out which page to show,
 * derives the task lists, room order, task conditions and display rows that page needs, and then
 * shows a spinner, a load error or the page content. Tasks and wins flow through activeTasks
 * first. The active list then feeds the unavailable ids, the room task list, the global priority
 * list and the schedule rows, which are all handed to TidyAppPageContent. Most derived values use
 * minuteTick as a remember key, so time-based results refresh on each tick even when the data is
 * unchanged.
 */
package com.zaldero.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.data.BackupState
import com.zaldero.app.data.GoogleAccountState
import com.zaldero.app.domain.CleaningStatistics
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.HomeLocation
import com.zaldero.app.domain.HomeOverview
import com.zaldero.app.domain.HomePage
import com.zaldero.app.domain.RoomSort
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.ScheduleSortKey
import com.zaldero.app.domain.StatsPeriod
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.activeTasks
import com.zaldero.app.domain.cleaningSummary
import com.zaldero.app.domain.conditionFromIndex
import com.zaldero.app.domain.prioritizeTasks
import com.zaldero.app.domain.scheduledTasks
import com.zaldero.app.domain.sortRooms
import com.zaldero.app.domain.sortSchedule
import com.zaldero.app.domain.tasksForRoom
import kotlinx.coroutines.CoroutineScope

/**
 * Holds hoisted state holders, flags and callbacks that invoke passes through to the page content.
 * In the shown code, invoke only reads the mutable holders and never writes them, so any changes
 * come from the page content or from the caller.
 */
internal class TidyAppContent(
    private val primaryPage: String,
    private val completionIndex: CompletionIndex,
    private val listStates: SaveableStateHolder,
    private val state: State<UiState>,
    private val scheduleDay: MutableLongState,
    private val today: MutableLongState,
    private val minuteTick: MutableLongState,
    private val roomSort: MutableState<RoomSort>,
    private val roomSortDescending: MutableState<Boolean>,
    private val roomTaskSort: MutableState<ScheduleSort>,
    private val roomTaskDescending: MutableState<Boolean>,
    private val viewModel: TidyViewModel,
    private val overview: HomeOverview,
    private val homeLocation: MutableState<HomeLocation>,
    private val busy: State<Boolean>,
    private val objectsOpen: MutableState<Boolean>,
    private val settingsSection: MutableState<SettingsSection?>,
    private val navigationScope: CoroutineScope,
    private val pagerState: PagerState,
    private val pages: List<String>,
    private val weekStats: CleaningStatistics,
    private val addRoom: MutableState<Boolean>,
    private val roomSortOpen: MutableState<Boolean>,
    private val usedTaskSlots: Int,
    private val roomTaskDetails: MutableState<String?>,
    private val roomSwipeOpen: MutableState<String?>,
    private val roomTaskSortOpen: MutableState<Boolean>,
    private val summaryPeriod: MutableState<StatsPeriod>,
    private val premiumInfoOpen: MutableState<Boolean>,
    private val scheduleSearchOpen: MutableState<Boolean>,
    private val scheduleSort: MutableState<ScheduleSort>,
    private val scheduleReverse: MutableState<Boolean>,
    private val scheduleSortOpen: MutableState<Boolean>,
    private val scheduleSwipeOpen: MutableState<String?>,
    private val account: State<GoogleAccountState>,
    private val profileOpen: MutableState<Boolean>,
    private val notificationsAllowed: Boolean,
    private val requestNotifications: () -> Unit,
    private val openNotificationSettings: () -> Unit,
    private val backupState: State<BackupState>,
    private val chooseBackupFolder: () -> Unit,
    private val exportBackup: () -> Unit,
    private val deleteRoom: MutableState<TidyRoom?>,
    private val allTasksSwipeOpen: MutableState<String?>,
    private val delete: MutableState<Task?>,
    private val confirmImport: MutableState<Boolean>,
) {
    // Renders the location and settings section given in shown, not the current homeLocation or
    // settingsSection values. During an animated change, each copy of the content therefore keeps
    // drawing the location it was created for.
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        shown: Pair<HomeLocation, SettingsSection?>,
    ) {
        val shownLocation = shown.first
        val shownRoomId = shownLocation.roomId
        val shownSettingsSection = shown.second
        // The location's page is mapped to a page name only when primaryPage is "Today". For
        // example, a ROOM location gives "Room". Any other primaryPage, such as "Schedule", is
        // used as it stands, and the location's page is ignored.
        val shownPage =
            if (primaryPage == "Today") {
                when (shownLocation.page) {
                    HomePage.OVERVIEW -> "Today"
                    HomePage.ALL_TASKS -> "AllTasks"
                    HomePage.ROOM -> "Room"
                    HomePage.HISTORY -> "History"
                    HomePage.SUMMARY -> "Summary"
                }
            } else {
                primaryPage
            }
        Box(Modifier.fillMaxSize().homelyBackdrop(), contentAlignment = Alignment.TopCenter) {
            // This list is only computed on the Schedule page. Other pages get an empty list, so
            // scheduledTaskRows and scheduledByTaskId are empty there too. minuteTick is a key but
            // not an argument, so it only forces a recompute.
            val scheduled =
                remember(
                    shownPage,
                    state.value.tasks,
                    state.value.wins,
                    scheduleDay.longValue,
                    today.longValue,
                    minuteTick.longValue,
                ) {
                    if (shownPage == "Schedule") {
                        scheduledTasks(
                            state.value.tasks,
                            state.value.wins,
                            scheduleDay.longValue,
                            today.longValue,
                        )
                    } else {
                        emptyList()
                    }
                }
            // This is the shared base list. The room list, the priority list and the unavailable
            // set are all derived from it, so a change here changes every page's rows.
            val currentActiveTasks =
                remember(state.value.tasks, state.value.wins, today.longValue, minuteTick.longValue) {
                    activeTasks(
                        state.value.tasks,
                        state.value.wins,
                        today.longValue,
                    )
                }
            // Collects the ids of tasks that are not in the active list. For example, with tasks
            // a, b and c, of which a and c are active, the set is {b}. Each id is checked with a
            // linear search, so the cost grows with tasks times active tasks.
            val unavailableTaskIds = remember(state.value.tasks, currentActiveTasks) {
                state.value.tasks.map { it.id }.filterNot { id ->
                    currentActiveTasks.any { it.id == id }
                }.toSet()
            }
            // The same motion flag, read from the mascotAnimations preference, is given to every
            // row builder below, so all lists animate alike.
            val taskMotion = learningMotionEnabled(state.value.preferences.mascotAnimations)
            val roomTasks =
                remember(
                    shownRoomId,
                    currentActiveTasks,
                    state.value.wins,
                    today.longValue,
                    state.value.preferences.onlyAvailableTasks,
                    minuteTick.longValue,
                ) {
                    // A null room id gives an empty list, so every value built from roomTasks
                    // below is empty outside a room.
                    shownRoomId?.let { roomId ->
                        prioritizeTasks(
                            tasksForRoom(
                                currentActiveTasks,
                                state.value.wins,
                                roomId,
                                today.longValue,
                                state.value.preferences.onlyAvailableTasks,
                            ),
                            state.value.wins,
                            today.longValue,
                        )
                    }.orEmpty()
                }
            // If two tasks share an id, associateBy keeps the last one.
            val tasksById = remember(state.value.tasks) {
                state.value.tasks.associateBy { it.id }
            }
            // Names are only built on the Schedule and Room pages. Elsewhere the map is empty, and
            // sort keys fall back to the stored title. The map is rebuilt on each recomposition,
            // but remember compares keys with equals, so a map with the same content does not
            // trigger a re-sort.
            val taskNames = if (shownPage == "Schedule" || shownPage == "Room") {
                state.value.tasks.associate { it.id to taskTitle(it.id, it.title, it.custom) }
            } else {
                emptyMap()
            }
            // Room copies that carry the display name from roomName. sortRooms gets the original
            // rooms plus an id-to-name map taken from these copies, so it sorts by the shown
            // names.
            val displayRooms = state.value.rooms.map { it.copy(name = roomName(it)) }
            // The first configured locale is passed to sorting below, so the name order follows the
            // device language.
            val locale = LocalConfiguration.current.locales[0]
            // Sorting depends on the rooms, tasks, wins, the day, the chosen sort and direction,
            // the locale and the display names. Any change to one of these sorts the rooms again.
            val displayRoomOrder = remember(
                state.value.rooms,
                state.value.tasks,
                state.value.wins,
                today.longValue,
                minuteTick.longValue,
                roomSort.value,
                roomSortDescending.value,
                displayRooms,
                locale,
            ) {
                sortRooms(
                    state.value.rooms,
                    state.value.tasks,
                    state.value.wins,
                    today.longValue,
                    roomSort.value,
                    roomSortDescending.value,
                    locale,
                    displayRooms.associate { it.id to it.name },
                )
            }
            // All active tasks ranked together, with no room filter. This list feeds both the
            // global rows and the global conditions.
            val prioritizedTasks = remember(
                currentActiveTasks,
                state.value.wins,
                today.longValue,
                minuteTick.longValue,
            ) {
                prioritizeTasks(currentActiveTasks, state.value.wins, today.longValue)
            }
            // Maps each prioritized task id to the condition derived from completionIndex for
            // today. If ids repeat, the later entry wins.
            val globalConditions = remember(
                prioritizedTasks,
                completionIndex,
                today.longValue,
                minuteTick.longValue,
            ) {
                prioritizedTasks.associate { it.id to conditionFromIndex(it, completionIndex, today.longValue) }
            }
            val roomConditions = remember(
                roomTasks,
                state.value.wins,
                today.longValue,
                minuteTick.longValue,
            ) {
                // zip pairs tasks and conditions by position. This relies on cleaningSummary
                // returning conditions in the order of roomTasks. If the lengths differ, extra items
                // are dropped silently.
                roomTasks.zip(cleaningSummary(roomTasks, state.value.wins, today.longValue).conditions)
                    .associate { it.first.id to it.second }
            }
            // The ids a room shows as available, independent of the onlyAvailableTasks preference.
            val roomAvailableIds = remember(
                roomTasks,
                state.value.wins,
                today.longValue,
                minuteTick.longValue,
                shownRoomId,
            ) {
                // The `true` passed here fills the position that receives onlyAvailableTasks at
                // the roomTasks call. As a result, this set is filtered the same way whatever the
                // preference is. Without a room, the id becomes "" and roomTasks is already empty.
                tasksForRoom(
                    roomTasks,
                    state.value.wins,
                    shownRoomId.orEmpty(),
                    today.longValue,
                    true,
                ).map { it.id }.toSet()
            }
            // Orders the room's tasks with the user's chosen room sort. A new sort or direction
            // re-sorts the list without changing roomTasks itself.
            val sortedRoomTasks = remember(
                roomTasks,
                taskNames,
                roomTaskSort.value,
                roomTaskDescending.value,
                locale,
                roomConditions,
            ) {
                sortSchedule(
                    roomTasks,
                    roomTaskSort.value,
                    roomTaskDescending.value,
                    locale,
                ) {
                    // The key uses the display name when one exists and the stored title
                    // otherwise. The third field is an empty string. The due day comes from
                    // roomConditions and is null for a task that has no condition.
                    ScheduleSortKey(
                        it.id,
                        taskNames[it.id] ?: it.title,
                        "",
                        roomConditions[it.id]?.dueDay,
                        it.createdAt,
                    )
                }
            }
            // Builds rows in sorted order. The unavailable set is shared, so rows on every page
            // mark the same tasks as unavailable.
            val roomRows = rememberTaskDisplayRows(
                sortedRoomTasks,
                unavailableTaskIds,
                taskMotion,
            )
            // Rows for the global priority list, built from the same unavailable set and motion
            // flag.
            val globalRows =
                rememberTaskDisplayRows(prioritizedTasks, unavailableTaskIds, taskMotion)
            // Only the first selected object is used. When none is selected this is null, and its
            // id appears as "null" in the state owner key below.
            val shownObject = state.value.objects.firstOrNull { it.selected }
            // key drops the rows' remembered state whenever the schedule day or the selected
            // object changes, so rows from one day or object are never reused for another.
            val scheduledTaskRows =
                key(scheduleDay.longValue, shownObject?.id) {
                    rememberTaskDisplayRows(scheduled.map { it.task }, unavailableTaskIds, taskMotion)
                }
            // Lets a row look up its scheduled entry by task id. If a task is scheduled twice, the
            // last entry wins.
            val scheduledByTaskId = remember(scheduled) { scheduled.associateBy { it.task.id } }
            // Loading is checked before loadError, so the spinner wins when both are set. All
            // values above are still computed while loading or in an error.
            if (state.value.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (state.value.loadError) {
                // Error view, centred and padded, with the message, a note that the data was not
                // reset, and a retry button.
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        stringResource(R.string.label_your_saved_space_could_not_be_opened),
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(R.string.label_your_data_has_not_been_reset),
                        color = muted,
                    )
                    // load retries the load. The error text states that no data was
                    // reset.
                    AppButton(viewModel::load) {
                        Text("Try again")
                    }
                }
            } else {
                // List states are kept apart per selected object, page, room and settings section.
                val restoredPageOwner =
                    "${shownObject?.id}:$shownPage:${shownLocation.roomId}:$shownSettingsSection"
                // Saved states such as scroll positions are stored under this key and come back
                // when the same combination is shown again.
                listStates.SaveableStateProvider(restoredPageOwner) {
                    // When there is no room, the room id is passed as an empty string, matching
                    // the empty room lists built above.
                    TidyAppPageContent(
                        overview,
                        shownPage,
                        homeLocation,
                        state,
                        busy,
                        objectsOpen,
                        shownLocation.roomId.orEmpty(),
                        shownSettingsSection,
                        settingsSection,
                        navigationScope,
                        pagerState,
                        pages,
                        weekStats,
                        addRoom,
                        roomSortOpen,
                        displayRoomOrder,
                        usedTaskSlots,
                        globalRows,
                        completionIndex,
                        taskMotion,
                        roomTaskDetails,
                        viewModel,
                        globalConditions,
                        roomTasks,
                        roomTaskSort,
                        roomTaskDescending,
                        roomSwipeOpen,
                        roomTaskSortOpen,
                        roomRows,
                        roomAvailableIds,
                        roomConditions,
                        tasksById,
                        summaryPeriod,
                        premiumInfoOpen,
                        scheduleDay,
                        scheduleSearchOpen,
                        displayRooms,
                        scheduledTaskRows,
                        scheduleSort,
                        scheduleReverse,
                        locale,
                        taskNames,
                        scheduledByTaskId,
                        scheduled,
                        scheduleSortOpen,
                        scheduleSwipeOpen,
                        account,
                        profileOpen,
                        notificationsAllowed,
                        requestNotifications,
                        openNotificationSettings,
                        backupState,
                        chooseBackupFolder,
                        exportBackup,
                        today,
                        deleteRoom,
                        allTasksSwipeOpen,
                        delete,
                        confirmImport,
                    )
                }
            }
        }
    }
}
