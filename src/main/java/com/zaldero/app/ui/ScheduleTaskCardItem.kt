package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.domain.ScheduledTask

/**
 * Resolves the title and room name for the row's task, then draws the card with its complete and
 * tap actions.
 */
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
    // Reading uiState.value here recomposes the card when the room list changes.
    val roomName = roomName(row.task.room, uiState.value.rooms)
    val shownDay = if (scheduleDay.longValue == today.longValue) today.longValue else scheduleDay.longValue
    val completeTaskFromCard = rememberCompleteTaskFromCardAction(viewModel, row)
    // The card is enabled only while nothing is busy and the row is not exiting. Exiting is also
    // passed on for the motion.
    ScheduleTaskCard(entry, title, roomName, shownDay, !busy.value && !row.exiting, taskMotion, row.exiting, completeTaskFromCard, cardTap)
}
