package com.zaldero.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.data.BackupState
import com.zaldero.app.data.GoogleAccountState
import com.zaldero.app.domain.CleaningStatistics
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.HomeLocation
import com.zaldero.app.domain.HomeOverview
import com.zaldero.app.domain.RoomSort
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.StatsPeriod
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every state holder, callback and precomputed value a pager page needs, and hands them
 * unchanged to TidyAppContent. The class itself reads only pages, homeLocation and
 * settingsSection, and uses them to pick the animated route. The MutableState fields are passed as
 * references, so a write made inside a page reaches the same holders the caller created. The
 * caller therefore owns them and must keep them alive across recompositions.
 */
internal class TidyAppPagerContent(
    private val pages: List<String>,
    private val homeLocation: MutableState<HomeLocation>,
    private val settingsSection: MutableState<SettingsSection?>,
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
    private val busy: State<Boolean>,
    private val objectsOpen: MutableState<Boolean>,
    private val navigationScope: CoroutineScope,
    private val pagerState: PagerState,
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
    private val confirmImport: MutableState<Boolean>
) {
    // The pager calls this once per visible page with that page's index. The index must be a valid
    // position in pages, or the list lookup throws.
    @Composable
    operator fun invoke(pagerScope: PagerScope, index: Int) {
        // Page names are compared below as exact strings, so only pages named "Today" or
        // "Settings" carry a detail route; every other page is keyed only by its defaults.
        val primary = pages[index]
        // The route key pairs the current home location (only on "Today", otherwise a freshly
        // built HomeLocation()) with the settings section (only on "Settings", otherwise null).
        // Pages therefore ignore navigation state that belongs to the other page.
        val detail = (if (primary == "Today") homeLocation.value else HomeLocation()) to
            (if (primary == "Settings") settingsSection.value else null)
        // The new route's direction comes from comparing summed depths, where a null section
        // counts as 0. For example, if the target depth is 2 and the initial depth is 1, direction
        // is 1. On a width of 1080 the new content then enters from 108 px (1080/10, integer
        // division before multiplying) and the old content leaves toward -90 (-1080/12). Equal
        // depths give -1, so a same-depth change animates like going back. The content lambda
        // receives route rather than detail, so outgoing content keeps drawing its own earlier
        // route while it fades.
        AnimatedContent(
            targetState = detail,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val targetDepth = targetState.first.depth + (targetState.second?.depth ?: 0)
                val initialDepth = initialState.first.depth + (initialState.second?.depth ?: 0)
                // Going deeper slides content in from the right, going back from the left.
                val direction = if (targetDepth > initialDepth) 1 else -1
                fadeIn(animationSpec = tween(220)) +
                    slideInHorizontally(animationSpec = tween(280)) { width -> width / 10 * direction } togetherWith
                    fadeOut(animationSpec = tween(140)) +
                    slideOutHorizontally(animationSpec = tween(280)) { width -> -width / 12 * direction }
            },
            label = "detail-navigation",
        ) { route ->
            TidyAppContent(
                primary,
                completionIndex,
                listStates,
                state,
                scheduleDay,
                today,
                minuteTick,
                roomSort,
                roomSortDescending,
                roomTaskSort,
                roomTaskDescending,
                viewModel,
                overview,
                homeLocation,
                busy,
                objectsOpen,
                settingsSection,
                navigationScope,
                pagerState,
                pages,
                weekStats,
                addRoom,
                roomSortOpen,
                usedTaskSlots,
                roomTaskDetails,
                roomSwipeOpen,
                roomTaskSortOpen,
                summaryPeriod,
                premiumInfoOpen,
                scheduleSearchOpen,
                scheduleSort,
                scheduleReverse,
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
                deleteRoom,
                allTasksSwipeOpen,
                delete,
                confirmImport,
            )(this, route)
        }
    }
}
