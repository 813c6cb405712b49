/*
 * Builds the scrollable body of one app page inside a single LazyColumn, picking its content from
 * the displayedPage string ("History", "Schedule", "Summary", "Room", "AllTasks", "Today" or
 * "Settings"). Almost every value arrives already computed by the caller, and the mutable holders
 * pass unchanged to child headers and rows, so open panels, swipe positions, sort choices and the
 * selected day stay in state the caller owns. Only the history filters live here, in saveable
 * local state. The history entries and the schedule ordering are computed here. Each page emits an
 * optional header, then banners or an empty-state placeholder, then keyed rows, and every page
 * ends with the same footer.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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
import com.zaldero.app.domain.HomeRoomState
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.ScheduleSortKey
import com.zaldero.app.domain.ScheduledTask
import com.zaldero.app.domain.StatsPeriod
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.filteredHomeHistory
import com.zaldero.app.domain.sortSchedule

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
@Suppress("LongParameterList")
internal fun TidyAppPageContent(
    overview: HomeOverview,
    displayedPage: String,
    homeLocation: MutableState<HomeLocation>,
    state: State<UiState>,
    busy: State<Boolean>,
    objectsOpen: MutableState<Boolean>,
    displayedRoom: String,
    displayedSection: SettingsSection?,
    settingsSection: MutableState<SettingsSection?>,
    navigationScope: CoroutineScope,
    pagerState: PagerState,
    pages: List<String>,
    weekStats: CleaningStatistics,
    addRoom: MutableState<Boolean>,
    roomSortOpen: MutableState<Boolean>,
    sortedRooms: List<TidyRoom>,
    usedTaskSlots: Int,
    globalRows: List<TaskDisplayRow>,
    completionIndex: CompletionIndex,
    taskMotion: Boolean,
    roomTaskDetails: MutableState<String?>,
    viewModel: TidyViewModel,
    globalConditions: Map<String, TaskCondition>,
    roomTasks: List<Task>,
    roomTaskSort: MutableState<ScheduleSort>,
    roomTaskDescending: MutableState<Boolean>,
    roomSwipeOpen: MutableState<String?>,
    roomTaskSortOpen: MutableState<Boolean>,
    roomRows: List<TaskDisplayRow>,
    roomAvailableIds: Set<String>,
    roomConditions: Map<String, TaskCondition>,
    taskIndex: Map<String, Task>,
    summaryPeriod: MutableState<StatsPeriod>,
    premiumInfoOpen: MutableState<Boolean>,
    scheduleDay: MutableLongState,
    scheduleSearchOpen: MutableState<Boolean>,
    localizedRooms: List<TidyRoom>,
    scheduleRows: List<TaskDisplayRow>,
    scheduleSort: MutableState<ScheduleSort>,
    scheduleReverse: MutableState<Boolean>,
    scheduleLocale: Locale?,
    localizedTaskTitles: Map<String, String>,
    scheduleEntryIndex: Map<String, ScheduledTask>,
    scheduleEntries: List<ScheduledTask>,
    scheduleSortOpen: MutableState<Boolean>,
    scheduleSwipeOpen: MutableState<String?>,
    account: State<GoogleAccountState>,
    profileOpen: MutableState<Boolean>,
    notificationsAllowed: Boolean,
    requestNotifications: () -> Unit,
    openNotificationSettings: () -> Unit,
    backupState: State<BackupState>,
    chooseBackupFolder: () -> Unit,
    exportBackup: () -> Unit,
    today: MutableLongState,
    deleteRoom: MutableState<TidyRoom?>,
    allTasksSwipeOpen: MutableState<String?>,
    delete: MutableState<Task?>,
    confirmImport: MutableState<Boolean>,
) {
    // One list state serves every page. It is remembered without keys, so switching displayedPage
    // keeps the same scroll state object for as long as this composable stays in composition. The
    // history filters also receive it.
    val listState = rememberLazyListState()
    // The period and the room filter use rememberSaveable, so they survive activity recreation.
    // The period starts at WEEK, and a null room id means history is not filtered by room.
    var historyPeriod by rememberSaveable { mutableStateOf(StatsPeriod.WEEK) }
    // Holds the stored room id as chosen. Filtering uses validHistoryRoom below, so the id of a
    // deleted room can stay stored here while the list behaves as if no room were chosen.
    var historyRoomId by rememberSaveable { mutableStateOf<String?>(null) }
    // A saved room filter is dropped once that room no longer exists.
    val validHistoryRoom = historyRoomId?.takeIf { id ->
        state.value.rooms.any { room -> room.id == id }
    }
    // Keyed on every input of the filter plus displayedPage, so the list is rebuilt when the
    // history, today, the period or the room changes, and also when the user enters or leaves
    // History. On every other page the block returns an empty list, so filtering only costs
    // anything on the History page.
    val historyEntries = remember(overview.history, today.longValue, historyPeriod, validHistoryRoom, displayedPage) {
        if (displayedPage == "History") {
            filteredHomeHistory(overview.history, today.longValue, historyPeriod, validHistoryRoom)
        } else {
            emptyList()
        }
    }
    // Width is capped at 720 dp and padding is chosen per page. Schedule and Summary get no top
    // padding because their first element is a sticky header. Schedule uses fixed 16 dp sides
    // rather than appPageInset. Schedule, Room and AllTasks keep 96 dp clear below the last row.
    // Every other page, including one with an unknown name, gets appPageInset on all sides.
    LazyColumn(
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxSize(),
        state = listState,
        contentPadding = when (displayedPage) {
            "Schedule" -> PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp)

            "Summary" -> PaddingValues(start = appPageInset, end = appPageInset, bottom = appPageInset)

            "Room", "AllTasks" -> PaddingValues(
                start = appPageInset,
                top = appPageInset,
                end = appPageInset,
                bottom = 96.dp,
            )
            else -> PaddingValues(appPageInset)
        },
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Summary pins its home location header as the list scrolls. Schedule gets no header here
        // because its sticky calendar is emitted inside its own branch. Every other page gets a
        // normal scrolling PageHeader item under a fixed key.
        if (displayedPage == "Summary") {
            stickyHeader(key = "summary-header") {
                HomeLocationHeader(homeLocation)
            }
        } else if (displayedPage != "Schedule") {
            item(key = "page-header") {
                PageHeader(
                    page = displayedPage,
                    objectsOpen = objectsOpen,
                    room = displayedRoom,
                    homeLocation = homeLocation,
                    state = state,
                    section = displayedSection,
                    settingsSection = settingsSection,
                    busy = busy,
                    deleteRoom = deleteRoom,
                )
            }
        }
        // A page string that matches no branch falls through, and such a page shows only its
        // header and the footer.
        when (displayedPage) {
            "History" -> {
                // The filter bar shows validHistoryRoom rather than the stored id, so a removed
                // room shows as no selection. Both update lambdas write straight into the saveable
                // state above, which changes the remember keys and rebuilds historyEntries.
                item(key = "history-filters") {
                    HomeHistoryFilters(
                        period = historyPeriod,
                        roomId = validHistoryRoom,
                        rooms = state.value.rooms,
                        changePeriod = { historyPeriod = it; navigationScope.launch { listState.scrollToItem(0) } },
                        changeRoom = { historyRoomId = it; navigationScope.launch { listState.scrollToItem(0) } },
                    )
                }
                // The placeholder stands in for the rows. Since historyEntries is empty in that
                // case, the items call below adds nothing.
                if (historyEntries.isEmpty()) {
                    item {
                        EmptyHistory(overview)
                    }
                }
                // Keys join the task id and the completion time, so repeated completions of one
                // task stay separate items. For example, task a done at 10 and at 20 gives
                // history-a-10 and history-a-20. LazyColumn needs every key to be unique, so the
                // pair of taskId and at must be unique across entries.
                items(
                    historyEntries,
                    key = { entry -> "history-${entry.taskId}-${entry.at}" },
                ) { entry ->
                    HomeHistoryRow(
                        win = entry,
                        rooms = state.value.rooms,
                        canOpen = entry.taskId in taskIndex,
                        open = { roomTaskDetails.value = entry.taskId },
                    )
                }
            }

            "Schedule" -> {
                // The calendar is the first element of the Schedule page and stays pinned while
                // the rows scroll. It receives the scheduleDay holder, which every day comparison
                // below reads.
                stickyHeader(key = "schedule-calendar") {
                    ScheduleCalendar(
                        day = scheduleDay.longValue,
                        today = today.longValue,
                        animations = taskMotion,
                        search = { scheduleSearchOpen.value = true },
                        select = { scheduleDay.longValue = it },
                    )
                }
                // The upsell card appears only while the premium state's showUpsell flag is set.
                // AllTasks checks the same flag.
                if (state.value.premium.showUpsell) {
                    item(key = "schedule-premium") {
                        SchedulePremium(
                            infoOpen = premiumInfoOpen,
                            state = state,
                            busy = busy,
                        )
                    }
                }
                // Maps room id to localized room name once per composition, for both sort key
                // lambdas below. A row whose room id is missing from localizedRooms sorts with an
                // empty room name.
                val localizedRoomNames = localizedRooms.associate { room -> room.id to room.name }
                // Pending rows and completed entries are sorted with the same sort choice and
                // direction. Names prefer the localized title over the stored title. A task with
                // no entry in scheduleEntryIndex takes the selected day as its due day.
                // scheduleLocale must be non-null whenever Schedule is shown: the !! throws
                // otherwise, and the second sortSchedule call relies on the resulting smart cast.
                // A completed entry's createdAt comes from taskIndex and is null once that task is
                // no longer indexed.
                val sortedScheduleRows = sortSchedule(
                    items = scheduleRows,
                    sort = scheduleSort.value,
                    descending = scheduleReverse.value,
                    locale = scheduleLocale!!,
                ) { row ->
                    ScheduleSortKey(
                        id = row.task.id,
                        title = localizedTaskTitles[row.task.id] ?: row.task.title,
                        room = localizedRoomNames[row.task.room].orEmpty(),
                        dueDay = scheduleEntryIndex[row.task.id]?.dueDay ?: scheduleDay.longValue,
                        createdAt = row.task.createdAt,
                    )
                }
                // Completed tasks are only listed for days in the past.
                val recordedEntries = sortSchedule(
                    items = state.value.wins.filter { win ->
                        scheduleDay.longValue < today.longValue && win.day == scheduleDay.longValue
                    },
                    sort = scheduleSort.value,
                    descending = scheduleReverse.value,
                    locale = scheduleLocale,
                ) { win ->
                    ScheduleSortKey(
                        id = win.taskId,
                        title = localizedTaskTitles[win.taskId] ?: win.title,
                        room = localizedRoomNames[win.room].orEmpty(),
                        dueDay = win.day,
                        createdAt = taskIndex[win.taskId]?.createdAt,
                    )
                }
                // ScheduleHeaderItem receives the unsorted scheduleEntries and the sorted
                // recordedEntries, together with the sort and reverse holders. Writing to those
                // holders recomposes this function, which sorts both lists again.
                item {
                    ScheduleHeaderItem(
                        scheduleEntries = scheduleEntries,
                        recorded = recordedEntries,
                        scheduleSortOpen = scheduleSortOpen,
                        scheduleSort = scheduleSort,
                        scheduleReverse = scheduleReverse,
                    )
                }
                // The notice appears only for days after today. For example, with today = 100, day
                // 101 shows it. Day 100 shows neither this notice nor any completed entries,
                // because completed entries need a day strictly before today.
                if (scheduleDay.longValue > today.longValue) {
                    item {
                        ScheduleFutureNotice()
                    }
                }
                // The empty state needs both lists to be empty. A past day with only completions
                // shows those completions instead of the placeholder.
                if (sortedScheduleRows.isEmpty() && recordedEntries.isEmpty()) {
                    item {
                        ScheduleEmpty()
                    }
                }
                // Pending rows come first. Their key is the task id with a schedule- prefix, so
                // each task id may appear only once in scheduleRows.
                items(
                    sortedScheduleRows,
                    key = { row -> "schedule-${row.task.id}" },
                ) { row ->
                    ScheduleRow(
                        row = row,
                        pending = scheduleEntryIndex,
                        day = scheduleDay,
                        taskMotion = taskMotion,
                        swipeOpen = scheduleSwipeOpen,
                        details = roomTaskDetails,
                        viewModel = viewModel,
                        completionIndex = completionIndex,
                        today = today,
                        busy = busy,
                        deleteTask = delete,
                        state = state,
                    )
                }
                // The CompletedAt heading sits between the pending rows above and the completion
                // rows below, and it is left out when there are no completions.
                if (recordedEntries.isNotEmpty()) {
                    item {
                        CompletedAt()
                    }
                }
                // Completion rows are keyed by task id and time, as on History. The schedule-win-
                // prefix keeps them from clashing with the pending-row key of the same task.
                items(
                    recordedEntries,
                    key = { entry -> "schedule-win-${entry.taskId}-${entry.at}" },
                ) { entry ->
                    RecordedRow(
                        entry,
                        state,
                    )
                }
            }

            "Summary" -> {
                // The Summary body is a single dashboard item. summaryPeriod belongs to the
                // caller, so the chosen period outlasts a switch to another page and back.
                item(key = "summary-dashboard") {
                    SummaryDashboard(
                        overview = overview,
                        summaryPeriod = summaryPeriod,
                        premiumInfoOpen = premiumInfoOpen,
                        state = state,
                        today = today,
                    )
                }
            }

            "Room" -> {
                // The header receives the same roomSwipeOpen holder as the rows, plus the holders
                // for the ordering panel, the sort order and the direction.
                item {
                    RoomSummaryItem(
                        roomTasks = roomTasks,
                        roomSwipeOpenState = roomSwipeOpen,
                        roomTaskSortOpenState = roomTaskSortOpen,
                        roomTaskSortState = roomTaskSort,
                        roomTaskDescendingState = roomTaskDescending,
                    )(this)
                }
                // EmptyRoom gets displayedRoom as its room id.
                if (roomRows.isEmpty()) {
                    item {
                        TidyCard {
                            RoomEmptyCaption(
                                uiState = state,
                                displayedRoom = displayedRoom,
                            )(this)
                        }
                    }
                }
                // Room rows use the bare task id as key, unlike the prefixed keys on other pages.
                // Each id must therefore be unique within roomRows and must not equal any other
                // key in this list, such as page-header.
                items(
                    roomRows,
                    key = { row -> row.task.id },
                ) { row ->
                    RoomRow(
                        row = row,
                        available = roomAvailableIds,
                        taskMotion = taskMotion,
                        swipeOpen = roomSwipeOpen,
                        details = roomTaskDetails,
                        viewModel = viewModel,
                        completionIndex = completionIndex,
                        busy = busy,
                        deleteTask = delete,
                        today = today,
                        conditions = roomConditions,
                    )
                }
            }

            "AllTasks" -> {
                // The limit card shows usedTaskSlots, and only while showUpsell is set.
                if (state.value.premium.showUpsell) {
                    item(key = "task-limit") {
                        TaskLimit(usedTaskSlots)
                    }
                }
                if (globalRows.isEmpty()) {
                    item {
                        GlobalTasksEmpty()
                    }
                }
                // Global rows carry a global- key prefix. They use allTasksSwipeOpen, separate
                // from the room and schedule holders, so open swipe state is tracked per page.
                items(
                    globalRows,
                    key = { row -> "global-${row.task.id}" },
                ) { row ->
                    TaskSwipeContent(
                        task = row.task,
                        row = row,
                        completionIndex = completionIndex,
                        taskMotion = taskMotion,
                        roomTaskDetailsState = roomTaskDetails,
                        viewModel = viewModel,
                        todayState = today,
                        busyState = busy,
                        allTasksSwipeOpenState = allTasksSwipeOpen,
                        deleteState = delete,
                        globalConditions = globalConditions,
                        uiState = state,
                    )()
                }
            }

            "Today" -> {
                // The banner appears only while the vacation preference is non-null. The vacation
                // value itself is not read here. The banner receives the pager state, the page
                // list and the settings section holder.
                state.value.preferences.vacation?.let {
                    item(key = "home-vacation") {
                        VacationBanner(
                            navigationScope = navigationScope,
                            pagerState = pagerState,
                            pages = pages,
                            section = settingsSection,
                            state = state,
                        )
                    }
                }
                // The links item gets the weekly statistics the caller computed, alongside the
                // overview and the location holder.
                item(key = "home-links") {
                    HomeOverviewItem(
                        overview = overview,
                        weekStats = weekStats,
                        homeLocation = homeLocation,
                        state = state,
                    )
                }
                // The heading is emitted whatever the room count. When sortedRooms is empty, the
                // placeholder follows it.
                item(key = "home-rooms-heading") {
                    HomeRoomsHeading(
                        enabled = !busy.value,
                        add = { addRoom.value = true },
                        sort = { roomSortOpen.value = true },
                    )
                }
                if (sortedRooms.isEmpty()) {
                    item {
                        HomeRoomsEmpty()
                    }
                }
                // Rooms appear in the order the caller sorted them, keyed by room id with a
                // home-room- prefix.
                items(
                    sortedRooms,
                    key = { room -> "home-room-${room.id}" },
                ) { room ->
                    HomeRoomRow(
                        room = room,
                        state = overview.rooms[room.id] ?: HomeRoomState(),
                        enabled = !busy.value,
                        open = { homeLocation.value = homeLocation.value.openRoom(room.id) },
                    )
                }
            }

            "Settings" -> {
                // On Settings, displayedSection picks the screen: null is the top-level menu, and
                // each non-null value is one sub-screen.
                when (displayedSection) {
                    null -> {
                        item(key = "settings-profile") {
                            SettingsProfileCard(
                                name = state.value.preferences.displayName,
                                photoPath = state.value.preferences.photoPath,
                                enabled = !busy.value,
                                premiumActive = state.value.premium.showMembership,
                                accountEmail = account.value.user?.email,
                            ) { profileOpen.value = true }
                        }
                        // The premium row depends on restrictionsEnabled, not on the showUpsell
                        // flag used by Schedule and AllTasks.
                        if (state.value.premium.restrictionsEnabled) {
                            item(key = "settings-premium") {
                                SettingsPremium(premiumInfoOpen, state, busy)
                            }
                        }
                        item(key = "PERSONALIZATION") {
                            SettingsCategory(SettingsSection.PERSONALIZATION) {
                                settingsSection.value = SettingsSection.PERSONALIZATION
                            }
                        }
                        item(key = "settings-vacation") {
                            VacationProfileCard(
                                vacation = state.value.preferences.vacation,
                                premium = state.value.premium.canStartVacation(),
                            ) { settingsSection.value = SettingsSection.VACATION }
                        }
                        // The menu rows come in a fixed order, keyed by enum name. Those names
                        // must not collide with the literal keys nearby, such as PERSONALIZATION.
                        for (section in listOf(
                            SettingsSection.CLEANING,
                            SettingsSection.CHALLENGES,
                            SettingsSection.ACHIEVEMENTS,
                            SettingsSection.PRIVACY,
                            SettingsSection.HELP,
                        )) {
                            // The contact heading is emitted only immediately before the HELP row,
                            // so it groups that row beneath it.
                            if (section == SettingsSection.HELP) {
                                item(key = "settings-contact") {
                                    SettingsHeader(stringResource(R.string.settings_contact))
                                }
                            }
                            item(key = section.name) {
                                SettingsCategory(section = section) { settingsSection.value = section }
                            }
                        }
                    }

                    // The vacation sub-screen is one item that takes the premium info holder and
                    // today together with the view model.
                    SettingsSection.VACATION -> {
                        item {
                            VacationContent(
                                vacation = state.value.preferences.vacation,
                                today = today.longValue,
                                enabled = !busy.value,
                                premium = state.value.premium.canStartVacation(),
                                openPremium = { premiumInfoOpen.value = true },
                                change = viewModel::vacation,
                            )
                        }
                    }

                    // The personalization sub-screen lists three further sections. Every row
                    // receives the shared settingsSection holder. The settings- prefix keeps these
                    // keys apart from the bare enum-name keys the top-level menu uses.
                    SettingsSection.PERSONALIZATION -> {
                        for (section in listOf(
                            SettingsSection.REMINDERS,
                            SettingsSection.APPEARANCE,
                            SettingsSection.LANGUAGE,
                        )) {
                            item(key = "settings-${section.name}") {
                                SettingsCategory(section = section) { settingsSection.value = section }
                            }
                        }
                    }

                    // Achievements reads today along with the UI state.
                    SettingsSection.ACHIEVEMENTS -> {
                        item(key = "achievements") {
                            AchievementsContent(
                                history = state.value.wins,
                                today = today.longValue,
                            )
                        }
                    }

                    SettingsSection.CHALLENGES -> {
                        // Challenges need a selected object, and the first object whose selected
                        // flag is true supplies the id. When no object is selected, this
                        // sub-screen shows nothing but the footer.
                        val objectId = state.value.objects.firstOrNull { item -> item.selected }?.id
                        if (objectId != null) {
                            item(key = "challenges") {
                                ChallengesContent(
                                    objectId = objectId,
                                    checks = state.value.preferences.challengeChecks,
                                    today = today.longValue,
                                    busy = busy.value,
                                    animations = taskMotion,
                                    check = { challengeId, itemId, checked ->
                                        viewModel.checkChallenge(objectId, challengeId, itemId, checked)
                                    },
                                    reset = { challengeId -> viewModel.resetChallenge(objectId, challengeId) },
                                )
                            }
                        }
                    }

                    SettingsSection.LANGUAGE -> {
                        item { LanguageSettings(busy) }
                    }

                    // Appearance is split into two consecutive items that receive the same view
                    // model, state and busy flag.
                    SettingsSection.APPEARANCE -> {
                        item {
                            AppearanceSettings(
                                viewModel = viewModel,
                                state = state,
                                busy = busy,
                            )
                        }
                        item {
                            AppearanceSettingsExtra(
                                viewModel = viewModel,
                                state = state,
                                busy = busy,
                            )
                        }
                    }

                    // Cleaning settings use the same trio of view model, state and busy flag as
                    // the appearance items.
                    SettingsSection.CLEANING -> {
                        item {
                            CleaningSettings(
                                viewModel = viewModel,
                                state = state,
                                busy = busy,
                            )
                        }
                    }

                    // Reminders get the notification permission flag and both callbacks, so the
                    // caller owns the permission request and the jump to system settings.
                    SettingsSection.REMINDERS -> {
                        item {
                            ReminderSettingsItem(
                                notificationsAllowed = notificationsAllowed,
                                requestNotifications = requestNotifications,
                                openNotificationSettings = openNotificationSettings,
                                viewModel = viewModel,
                                state = state,
                                busy = busy,
                            )
                        }
                    }

                    // Privacy shows the backup folder controls and the export and import controls
                    // as two items. The import confirmation holder belongs to the caller.
                    SettingsSection.PRIVACY -> {
                        item {
                            BackupSettingsItem(
                                chooseBackupFolder = chooseBackupFolder,
                                viewModel = viewModel,
                                backupState = backupState,
                                busy = busy,
                            )
                        }
                        item {
                            BackupTransferSettings(
                                exportBackup = exportBackup,
                                busy = busy,
                                confirmImport = confirmImport,
                            )
                        }
                    }

                    SettingsSection.HELP -> {
                        item { HelpSettings(busy) }
                    }
                }
            }
        }
        // The footer is the final item on every page, after whichever branch ran. It has no key,
        // so its identity is positional.
        item {
            DataFooter()
        }
    }
}
