/*
 * Renders the detail rows of a task card (room, repeat, due date, dirt level and notes), with
 * dividers between them. Every row is disabled while busy or once the task is completed. Tapping
 * an enabled row writes that row's key into the shared editing state, which the caller reads to
 * pick an editor.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition
import com.zaldero.app.domain.TidyRoom
import kotlin.math.roundToInt

internal class TaskDetailsCardContent(
    private val busy: Boolean,
    private val completed: Boolean,
    private val editing: MutableState<String?>,
    private val condition: TaskCondition,
    private val room: TidyRoom?,
    private val task: Task,
    private val due: String?,
) {
    @Composable
    fun ColumnScope.Content() {
        // remember keyed on the editing state keeps the same click lambda across recompositions
        // until another state object is passed in; the keys room, repeat, due, dirt and notes are
        // what readers of editing match on.
        TaskDetailLine(stringResource(R.string.label_room), !busy && !completed, remember(editing) { { editing.value = "room" } }) {
            RoomNameText(room)
        }
        DetailDivider()
        TaskDetailLine(stringResource(R.string.task_details_repeat), !busy && !completed, remember(editing) { { editing.value = "repeat" } }) {
            Text(repeatText(task), color = purple, textAlign = TextAlign.End)
        }
        DetailDivider()
        TaskDetailLine(stringResource(R.string.task_details_due), !busy && !completed, remember(editing) { { editing.value = "due" } }) {
            Text(due!!, color = if (condition.status == CleaningStatus.OVERDUE) MaterialTheme.colorScheme.error else purple, textAlign = TextAlign.End)
        }
        if (condition.status == CleaningStatus.OVERDUE) {
            // A positive overdueDays shows the day count, so 3 gives overdueText(3); zero falls
            // back to the plain status label.
            Text(
                if (condition.overdueDays > 0) overdueText(condition.overdueDays) else conditionLabel(condition.status),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
        DetailDivider()
        TaskDetailLine(stringResource(R.string.dirt_title), !busy && !completed, remember(editing) { { editing.value = "dirt" } }) {
            // An explicit initialDirt wins; otherwise dirtFraction is scaled to a percent and
            // rounded, so 0.426 becomes 43. When both are null the row shows the unassessed text
            // instead.
            val percent = task.initialDirt ?: condition.dirtFraction?.times(100)?.roundToInt()
            Text(if (percent != null) "$percent%" else stringResource(R.string.task_details_unassessed), color = purple, textAlign = TextAlign.End)
        }
        DetailDivider()
        TaskDetailLine(stringResource(R.string.composer_notes_title), !busy && !completed, remember(editing) { { editing.value = "notes" } }) {
            NotesText(task)
        }
    }
}
