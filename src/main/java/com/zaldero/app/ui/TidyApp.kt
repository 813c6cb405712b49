/*
 * Builds the app's root screen from the view model's state flows. While any of the welcome, tour
 * or onboarding flags in the stored preferences is unset, it shows one matching gate screen and
 * stops there. Otherwise it shows a three-page pager inside a Scaffold with a navigation bar, then
 * the page overlays and the confirmation dialogs. UI choices such as sort orders, open sheets,
 * swiped rows and pending deletions live here as MutableState objects. The same objects are handed
 * to the pager content, overlays and dialogs, so a write from any of them is seen by all. Derived
 * summaries are cached with remember, keyed on the state fields and clock values they depend on.
 */
package com.zaldero.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.domain.HomeLocation
import com.zaldero.app.domain.HomePage
import com.zaldero.app.domain.RoomSort
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.StatsPeriod
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.homeOverview
import com.zaldero.app.domain.homeStatistics
import com.zaldero.app.domain.latestCompletionDays
import com.zaldero.app.domain.taskSlotsUsed
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the pager to the page with this name. */
internal fun navigate(navigationScope: CoroutineScope, pagerState: PagerState, pages: List<String>, name: String) {
    // The name is turned into an index by its position in pages, so it must be one of the listed
    // names. The scroll runs in the given scope, so this call returns before the animation ends.
    navigationScope.launch { pagerState.animateScrollToPage(pages.indexOf(name)) }
}

/**
 * The whole app: the welcome, tour and onboarding gates the stored preferences ask for, then the
 * Today, Schedule and Settings pages in a pager above the navigation bar, with the overlays,
 * confirmations and snackbar shared by all pages.
 */
@Composable
fun TidyApp(
    model: TidyViewModel,
    notificationsAllowed: Boolean,
    onRequestNotificationPermission: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onExportBackup: () -> Unit,
    onImportBackup: () -> Unit,
    onChooseBackupFolder: () -> Unit,
) {
    // Used below to look up snackbar strings outside composition and to start Google sign-in.
    val context = LocalContext.current
    // These flows are kept as State objects rather than delegated values so they can be passed
    // down to the page and overlay functions.
    val state = model.state.collectAsStateWithLifecycle()
    val busy = model.busy.collectAsStateWithLifecycle()
    val account = model.accountState.collectAsStateWithLifecycle()
    val backupState = model.backupState.collectAsStateWithLifecycle()
    // Delegated, so reading it here makes it the key of the undo effect below.
    val completionUndo by model.completionUndo.collectAsStateWithLifecycle()

    // The list order is the pager order: index 0 is Today, 1 is Schedule and 2 is Settings. These
    // strings are also compared against currentPage throughout.
    val pages = remember { listOf("Today", "Schedule", "Settings") }
    val pagerState = rememberPagerState { pages.size }
    val navigationScope = rememberCoroutineScope()
    val listStates = rememberSaveableStateHolder()
    val homeLocation = rememberSaveable { mutableStateOf(HomeLocation()) }
    val settingsSection = rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    // Today's date as an epoch day; for example, 2 January 1970 is 1. tickClock keeps it current.
    // Plain remember means it is read from the clock again after recreation.
    val today = remember { mutableLongStateOf(LocalDate.now().toEpochDay()) }
    // Whole minutes since the epoch; for example, 125,000 ms gives 2. Changing this value
    // recomputes the overview and updates LocalCleaningMinute.
    val minuteTick = remember { mutableLongStateOf(System.currentTimeMillis() / 60_000L) }
    // Starts at today but is saveable, so a chosen schedule day survives recreation while today is
    // recomputed.
    val scheduleDay = rememberSaveable { mutableLongStateOf(today.longValue) }
    // Title sorts start ascending, every other sort descending, as in the sort sheets.
    val roomSort = rememberSaveable { mutableStateOf(RoomSort.CONDITION) }
    val roomSortDescending = rememberSaveable { mutableStateOf(true) }
    val roomTaskSort = rememberSaveable { mutableStateOf(ScheduleSort.DUE) }
    val roomTaskDescending = rememberSaveable { mutableStateOf(false) }
    val scheduleSort = rememberSaveable { mutableStateOf(ScheduleSort.DUE) }
    val scheduleReverse = rememberSaveable { mutableStateOf(false) }
    val summaryPeriod = rememberSaveable { mutableStateOf(StatsPeriod.WEEK) }
    val objectsOpen = rememberSaveable { mutableStateOf(false) }
    val addRoom = rememberSaveable { mutableStateOf(false) }
    val roomSortOpen = rememberSaveable { mutableStateOf(false) }
    val roomTaskSortOpen = rememberSaveable { mutableStateOf(false) }
    // Null means no task details sheet is open.
    val roomTaskDetails = rememberSaveable { mutableStateOf<String?>(null) }
    // A single nullable string per list, so at most one row in each list is swiped open at a time.
    val roomSwipeOpen = rememberSaveable { mutableStateOf<String?>(null) }
    val allTasksSwipeOpen = rememberSaveable { mutableStateOf<String?>(null) }
    val scheduleSwipeOpen = rememberSaveable { mutableStateOf<String?>(null) }
    val premiumInfoOpen = rememberSaveable { mutableStateOf(false) }
    val scheduleSearchOpen = rememberSaveable { mutableStateOf(false) }
    val scheduleSortOpen = rememberSaveable { mutableStateOf(false) }
    val profileOpen = rememberSaveable { mutableStateOf(false) }
    val composerOpen = rememberSaveable { mutableStateOf(false) }
    val confirmImport = rememberSaveable { mutableStateOf(false) }
    // Kept with plain remember, unlike the flags above, so a pending confirmation is dropped on
    // recreation. A non-null value shows the matching dialog at the end of this function.
    val delete = remember { mutableStateOf<Task?>(null) }
    val deleteRoom = remember { mutableStateOf<TidyRoom?>(null) }
    // One host state, used both by the gate screens and by the Scaffold.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on Unit, so the clock loop starts once and runs for as long as this composition lives.
    LaunchedEffect(Unit) { tickClock(today, minuteTick) }
    // Keyed on the model, so a new model instance restarts the collection.
    LaunchedEffect(model) { model.messages.collect(SnackbarMessageCollector(snackbar, context)) }
    LaunchedEffect(model) { model.premiumRequests.collect(PremiumInfoCollector(state, premiumInfoOpen)) }
    // A newer completion replaces the receipt and restarts this effect; only an undo tap undoes.
    LaunchedEffect(completionUndo) {
        val receipt = completionUndo ?: return@LaunchedEffect
        // Suspends until the snackbar leaves the screen. If a new receipt cancels this effect
        // first, the result line below never runs for the old receipt.
        val result = snackbar.showSnackbar(
            context.getString(R.string.label_one_small_win_nicely_done),
            actionLabel = context.getString(R.string.completion_undo),
            duration = SnackbarDuration.Long,
        )
        // Any result other than an action tap, such as a timeout or a swipe away, counts as a
        // dismissal.
        if (result == SnackbarResult.ActionPerformed) model.undoCompletion(receipt) else model.dismissCompletionUndo(receipt)
    }

    val preferences = state.value.preferences
    // The gates wait for the stored preferences; before that, the pages show the loading state.
    val loaded = !state.value.loading && !state.value.loadError
    // Messages can come while a gate is shown, so the gates get a snackbar host too; without one
    // a message would never be dismissed and every later message would wait behind it.
    if (loaded && (!preferences.welcomeSeen || !preferences.tutorialSeen || !preferences.onboardingDone)) {
        Box(Modifier.fillMaxSize()) {
            // The branch order sets the gate order: welcome, then tour, then onboarding. Each
            // finish call sets its preference flag, and the next recomposition moves on to the
            // next gate.
            when {
                // finishWelcome is passed as the sign-in callback, so signing in also leads out of
                // the welcome gate.
                !preferences.welcomeSeen -> WelcomeScreen(
                    onStart = model::finishWelcome,
                    onGoogleSignIn = { model.googleSignIn(context, model::finishWelcome) },
                    signingIn = account.value.busy,
                    accountIssue = account.value.issue,
                    dismissAccountIssue = model::dismissAccountIssue,
                )
                !preferences.tutorialSeen -> LearningTour(
                    motion = learningMotionEnabled(preferences.mascotAnimations),
                    finished = model::finishTutorial,
                )
                else -> OnboardingScreen(state.value, busy.value, model, finished = {})
            }
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).safeDrawingPadding())
        }
        // Returning early skips the pager, the overlays and all three confirmation dialogs while a
        // gate is shown.
        return
    }

    val completionIndex = remember(state.value.wins) { latestCompletionDays(state.value.wins) }
    // minuteTick is a key even though homeOverview does not take it, so the overview is recomputed
    // once a minute while the data stays unchanged.
    val overview = remember(state.value.rooms, state.value.tasks, state.value.wins, today.longValue, minuteTick.longValue) {
        homeOverview(state.value.rooms, state.value.tasks, state.value.wins, today.longValue)
    }
    val weekStats = remember(state.value.wins, today.longValue) {
        homeStatistics(state.value.wins, today.longValue, StatsPeriod.WEEK)
    }
    val usedTaskSlots = remember(state.value.tasks, state.value.wins) { taskSlotsUsed(state.value.tasks, state.value.wins) }
    val taskMotion = learningMotionEnabled(preferences.mascotAnimations)
    // Uses the settled page, so during a swipe it keeps naming the page being left.
    val currentPage = pages[pagerState.currentPage]

    // Back steps out of a room or list on Today and out of a section on Settings.
    BackHandler(
        enabled = (currentPage == "Today" && homeLocation.value != HomeLocation()) ||
            (currentPage == "Settings" && settingsSection.value != null),
    ) {
        if (currentPage == "Today") {
            // Each press moves one level up. Once the location equals HomeLocation(), the handler
            // turns off and Back falls through to the system.
            homeLocation.value = homeLocation.value.back()
        } else {
            // At a top-level section the parent is null, which turns the handler off.
            settingsSection.value = settingsSection.value?.parent
        }
    }

    // Returns a function that draws one page from the pager scope and an index. Arguments are
    // positional, so their order must match TidyAppPagerContent's parameters.
    val pagerContent = TidyAppPagerContent(
        pages, homeLocation, settingsSection, completionIndex, listStates, state, scheduleDay, today,
        minuteTick, roomSort, roomSortDescending, roomTaskSort, roomTaskDescending, model, overview,
        busy, objectsOpen, navigationScope, pagerState, weekStats, addRoom, roomSortOpen,
        usedTaskSlots, roomTaskDetails, roomSwipeOpen, roomTaskSortOpen, summaryPeriod,
        premiumInfoOpen, scheduleSearchOpen, scheduleSort, scheduleReverse, scheduleSortOpen,
        scheduleSwipeOpen, account, profileOpen, notificationsAllowed,
        onRequestNotificationPermission, onOpenNotificationSettings, backupState,
        onChooseBackupFolder, onExportBackup, deleteRoom, allTasksSwipeOpen, delete, confirmImport,
    )
    // The add-task button floats over the room, all-tasks and schedule lists.
    val composerPage = currentPage == "Schedule" ||
        (currentPage == "Today" && homeLocation.value.page in setOf(HomePage.ROOM, HomePage.ALL_TASKS))
    CompositionLocalProvider(LocalCleaningMinute provides minuteTick.longValue) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = background,
            snackbarHost = { SnackbarHost(snackbar) },
            floatingActionButton = {
                if (composerPage) AddTaskButton { composerOpen.value = true }
            },
            bottomBar = {
                NavigationBar(containerColor = background) {
                    // highlighted uses targetPage, so a tab lights up as soon as a tap or swipe
                    // heads toward it. The trailing () runs the composable that
                    // TidyNavigationBarItem returns.
                    pages.forEachIndexed { index, name ->
                        TidyNavigationBarItem(
                            page = currentPage,
                            name = name,
                            rowScope = this,
                            navigationScope = navigationScope,
                            pagerState = pagerState,
                            pages = pages,
                            homeLocation = homeLocation,
                            settingsSection = settingsSection,
                            interaction = remember { MutableInteractionSource() },
                            highlighted = pagerState.targetPage == index,
                            icon = when (name) {
                                "Today" -> AppGlyph.HOME
                                "Schedule" -> AppGlyph.CALENDAR
                                else -> AppGlyph.PROFILE
                            },
                            navigationLabelSize = 11.sp,
                        )()
                    }
                }
            },
        ) { padding ->
            HorizontalPager(pagerState, Modifier.fillMaxSize().padding(padding)) { index ->
                pagerContent(this, index)
            }
        }
        // The overlays sit outside the Scaffold but inside the provider, so they read the same
        // minute value as the pages.
        HomeOverlays(
            state, busy, model, homeLocation, objectsOpen, addRoom, roomSortOpen, roomSort,
            roomSortDescending, roomTaskSortOpen, roomTaskSort, roomTaskDescending, roomTaskDetails,
            composerOpen, premiumInfoOpen, delete, completionIndex, today, scheduleDay, taskMotion,
        )
        ScheduleOverlays(state, today, minuteTick, scheduleSearchOpen, scheduleSortOpen, scheduleSort, scheduleReverse, roomTaskDetails)
        SettingsOverlays(state, busy, model, profileOpen, premiumInfoOpen)
    }

    // Confirming clears the pending task before deleteTask runs, so the dialog closes right away.
    // Only confirming is disabled while busy; Cancel stays available.
    delete.value?.let { task ->
        AlertDialog(
            onDismissRequest = { delete.value = null },
            title = { Text(stringResource(R.string.label_remove_this_task)) },
            text = { Text(taskTitle(task.id, task.title, task.custom)) },
            confirmButton = {
                AppTextButton({ delete.value = null; model.deleteTask(task.id) }, enabled = !busy.value) {
                    Text(stringResource(R.string.label_remove))
                }
            },
            dismissButton = { AppTextButton({ delete.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Besides deleting, the confirm action passes deleteRoom a callback that resets the Today
    // location to its root.
    deleteRoom.value?.let { room ->
        AlertDialog(
            onDismissRequest = { deleteRoom.value = null },
            title = { Text(stringResource(R.string.room_delete_title)) },
            text = { Text(stringResource(R.string.room_delete_message, roomName(room))) },
            confirmButton = {
                AppTextButton(
                    { deleteRoom.value = null; model.deleteRoom(room.id) { homeLocation.value = HomeLocation() } },
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.room_delete_button)) }
            },
            dismissButton = { AppTextButton({ deleteRoom.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Confirming closes the dialog first and then calls the host's import callback.
    if (confirmImport.value) {
        AlertDialog(
            onDismissRequest = { confirmImport.value = false },
            title = { Text(stringResource(R.string.label_restore_a_backup)) },
            text = { Text(stringResource(R.string.label_the_selected_backup_will_replace_your_tasks_and_progress_and_end_your_activ)) },
            confirmButton = {
                AppTextButton({ confirmImport.value = false; onImportBackup() }, enabled = !busy.value) {
                    Text(stringResource(R.string.label_choose_backup))
                }
            },
            dismissButton = { AppTextButton({ confirmImport.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The last item of every page: where the data lives. */
@Composable
internal fun DataFooter() {
    // Full width with 8dp above and below, so it sits apart from the item before it.
    Caption(
        stringResource(R.string.label_tasks_progress_and_your_timer_are_saved_on_this_device_no_account_or_intern),
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
}
