/*
 * Builds one swipeable row of the all-tasks list: RoomTaskSwipe supplies the reveal, complete and
 * delete gestures, and a HomeAllTaskCard is drawn as its content. allTasksSwipeOpenState holds the
 * id of the single revealed row, so revealing this row closes any other. Completion is offered
 * only when the task is due on the day held in todayState, and deletion only for custom tasks.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition
import com.zaldero.app.domain.conditionFromIndex
import com.zaldero.app.domain.isDueOnDay

@Suppress("ParameterNaming", "LongParameterList")
internal class TaskSwipeContent(
    private val task: Task,
    private val completionIndex: CompletionIndex,
    private val row: TaskDisplayRow,
    private val taskMotion: Boolean,
    private val roomTaskDetailsState: MutableState<String?>,
    private val viewModel: TidyViewModel,
    private val todayState: MutableLongState,
    private val busyState: State<Boolean>,
    private val allTasksSwipeOpenState: MutableState<String?>,
    private val deleteState: MutableState<Task?>,
    private val globalConditions: Map<String, TaskCondition>,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke() {
        val due = isDueOnDay(task, completionIndex, todayState.longValue)
        // Rows stay inert while the view model is busy or while the row is exiting, which
        // RoomTaskSwipe also shows as completed.
        val enabled = !busyState.value && !row.exiting
        val isSwipeOpen = allTasksSwipeOpenState.value == task.id
        // Callbacks are remembered against the task, so each recomposition reuses them until the
        // row is bound to a different task.
        val openSwipe = remember(task) { { allTasksSwipeOpenState.value = task.id } }
        val closeSwipe = remember { { allTasksSwipeOpenState.value = null } }
        val setDetails = remember(roomTaskDetailsState, task) {
            { roomTaskDetailsState.value = task.id }
        }
        val complete = remember(viewModel, task) { { viewModel.complete(task.id) } }
        val delete = remember(task) {
            {
                // The swipe is closed before the task goes into deleteState, so no row remains
                // revealed while a delete is pending.
                allTasksSwipeOpenState.value = null
                deleteState.value = task
            }
        }

        // The card takes this task's condition from globalConditions when present, otherwise
        // derives it from the completion index for today; a task whose room is missing from
        // uiState gets an empty room title.
        RoomTaskSwipe(
            canComplete = due,
            canDelete = task.custom,
            enabled = enabled,
            completed = row.exiting,
            animations = taskMotion,
            isOpen = isSwipeOpen,
            reveal = openSwipe,
            close = closeSwipe,
            open = setDetails,
            complete = complete,
            delete = delete,
            unavailableReason = completionExplanation(task, completionIndex, todayState.longValue),
            content = { cardTap ->
                val title = taskTitle(task.id, task.title, task.custom)
                val room = uiState.value.rooms.firstOrNull { it.id == task.room }?.let { roomName(it) }.orEmpty()
                val condition = globalConditions[task.id]

                HomeAllTaskCard(
                    task = task,
                    title = title,
                    roomTitle = room,
                    condition = condition ?: conditionFromIndex(task, completionIndex, todayState.longValue),
                    enabled = !busyState.value && !row.exiting,
                    open = cardTap,
                )
            },
        )
    }
}
