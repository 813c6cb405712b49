/*
 * Shows a full-screen search over the Schedule page's active tasks and a sort sheet, and writes
 * their results back into state the caller owns. ScheduleSearchScreen limits tasks to those active
 * today, links each to its cleaning condition, and filters them by a saved query using display
 * titles and room names. ScheduleOverlays shows either overlay while its flag is true and clears
 * that flag when it closes or commits.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.zaldero.app.UiState
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.activeTasks
import com.zaldero.app.domain.cleaningSummary
import com.zaldero.app.domain.searchTasks

@Composable
fun ScheduleSearchScreen(
    state: UiState,
    today: Long,
    minuteTick: Long,
    close: () -> Unit,
    open: (Task) -> Unit
) {
    val query = rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val titles = state.tasks.associate { it.id to taskTitle(it.id, it.title, it.custom) }
    val rooms = state.rooms.map { it.copy(name = roomName(it)) }
    // minuteTick is never passed in; it is only a key, so the active set is recomputed on every
    // tick.
    val active = remember(state.tasks, state.wins, today, minuteTick) { activeTasks(state.tasks, state.wins, today) }
    // Pair each active task with its cleaning condition, keyed by task id.
    val conditions = remember(active, state.wins, today, minuteTick) {
        // The zip assumes the conditions come back in the same order as active; if the lengths
        // differ, extra items are dropped.
        active.zip(cleaningSummary(active, state.wins, today).conditions).associate { (task, condition) -> task.id to condition }
    }
    // Keys are compared by equality, so rebuilding titles and rooms on each recomposition does not
    // rerun the search unless their contents change.
    val results = remember(active, rooms, query.value, titles) {
        searchTasks(active, rooms, query.value, titles)
    }
    AppFullscreenDialog(onDismissRequest = close) {
        Surface(modifier = Modifier.fillMaxSize(), color = background) {
            // ScheduleSearchContent returns a function, which the trailing call invokes.
            ScheduleSearchContent(listState, results, open, titles, conditions, state, query, focus, close)()
        }
        // The Unit key runs this once, when the dialog enters composition.
        LaunchedEffect(Unit) { focus.requestFocus() }
        // Keyed on the query, so every edit scrolls back to the first result.
        LaunchedEffect(query.value) { listState.scrollToItem(0) }
    }
}

/**
 * The Schedule page's search screen and sort sheet, shown over the app while their flags are set.
 * A search result closes the search and opens that task's details.
 */
@Composable
internal fun ScheduleOverlays(
    state: State<UiState>,
    today: MutableLongState,
    minuteTick: MutableLongState,
    scheduleSearchOpen: MutableState<Boolean>,
    scheduleSortOpen: MutableState<Boolean>,
    scheduleSort: MutableState<ScheduleSort>,
    scheduleReverse: MutableState<Boolean>,
    roomTaskDetails: MutableState<String?>,
) {
    if (scheduleSearchOpen.value) {
        ScheduleSearchScreen(state.value, today.longValue, minuteTick.longValue, { scheduleSearchOpen.value = false }) { task ->
            scheduleSearchOpen.value = false
            roomTaskDetails.value = task.id
        }
    }
    if (scheduleSortOpen.value) {
        ScheduleSortSheet(scheduleSort.value, scheduleReverse.value, close = { scheduleSortOpen.value = false }) { sort, descending ->
            scheduleSort.value = sort
            scheduleReverse.value = descending
            // Both sort fields are written before the sheet hides; closing it without choosing
            // leaves them unchanged.
            scheduleSortOpen.value = false
        }
    }
}
