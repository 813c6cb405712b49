/*
 * Builds one row of the schedule list. ScheduleRow finds the task's entry for the chosen day and
 * wraps it in the exit animation and swipe handling. It then passes the swipe's tap callback to
 * ScheduleTaskCardItem, which draws the card. One shared id state marks the open swipe, so only
 * the row whose id matches shows as open. Reveal, close, details and delete each rewrite that id.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.ScheduledTask
import com.zaldero.app.domain.Task

@Composable
internal fun ScheduleTaskCardItem(
    entry: ScheduledTask,
    row: TaskDisplayRow,
    taskMotion: Boolean,
    viewModel: TidyViewModel,
    uiState: State<UiState>,
    scheduleDay: MutableLongState,
    today: MutableLongState,
    busy: State<Boolean>,
    cardTap: () -> Unit,
) {
    val title = taskTitle(row.task.id, row.task.title, row.task.custom)
    // Finds the room by the task's room id among the current rooms. If no room matches, the name
    // is an empty string rather than null.
    val roomName = uiState.value.rooms.firstOrNull { it.id == row.task.room }?.let { roomName(it) }.orEmpty()
    val completeTaskFromCard = rememberCompleteTaskFromCardAction(viewModel, row)
    // The card is enabled only when busy is false and the row is not exiting. If either is true,
    // the card is disabled.
    ScheduleTaskCard(entry, title, roomName, scheduleDay.longValue, !busy.value && !row.exiting, taskMotion, row.exiting, completeTaskFromCard, cardTap)
}

/**
 * One pending task of the chosen day: swiping completes or removes it, a tap opens its details. A
 * row that is exiting has left pending already and keeps the chosen day as its due day.
 */
@Composable
internal fun ScheduleRow(
    row: TaskDisplayRow,
    pending: Map<String, ScheduledTask>,
    day: MutableLongState,
    taskMotion: Boolean,
    swipeOpen: MutableState<String?>,
    details: MutableState<String?>,
    viewModel: TidyViewModel,
    completionIndex: CompletionIndex,
    today: MutableLongState,
    busy: State<Boolean>,
    deleteTask: MutableState<Task?>,
    state: State<UiState>,
) {
    // An exiting row is no longer in pending, so a fallback entry is built for the chosen day.
    val entry = pending[row.task.id] ?: ScheduledTask(row.task, day.longValue, false)
    TaskExitAnimation(row) {
        // Only custom tasks can be deleted, and completion needs an available entry. The reason
        // shown is worked out from the completion index against today.
        RoomTaskSwipe(
            canComplete = entry.available,
            canDelete = row.task.custom,
            enabled = !busy.value && !row.exiting,
            completed = row.exiting,
            animations = taskMotion,
            isOpen = swipeOpen.value == row.task.id,
            reveal = rememberSetSwipeOpenAction(row, swipeOpen),
            close = rememberClearSwipeAction(swipeOpen),
            open = rememberShowDetailsSwipeAction(row, swipeOpen, details),
            complete = rememberCompleteTaskAction(viewModel, row),
            delete = rememberDeleteTaskAction(row, swipeOpen, deleteTask),
            unavailableReason = completionExplanation(row.task, completionIndex, today.longValue),
        ) { tap ->
            ScheduleTaskCardItem(entry, row, taskMotion, viewModel, state, day, today, busy, tap)
        }
    }
}
