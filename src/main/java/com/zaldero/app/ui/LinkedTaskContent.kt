/*
 * Renders the text for a task that is linked to a previous one. It shows a semibold heading, then
 * a muted line with the linked task's title and the delay in days, then a small purple waiting
 * notice when it applies.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition

internal class LinkedTaskContent(
    private val linkedTitle: String,
    private val task: Task,
    private val available: Boolean,
    private val condition: TaskCondition,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            stringResource(R.string.linked_previous),
            fontWeight = FontWeight.SemiBold,
        )
        Text(stringResource(R.string.linked_after, linkedTitle, task.delayDays), color = muted)
        // The waiting notice shows only when the task is unavailable and its status is NEW, DUE or
        // OVERDUE; any other status hides it, even while unavailable.
        if (!available && condition.status in listOf(CleaningStatus.NEW, CleaningStatus.DUE, CleaningStatus.OVERDUE)) {
            Text(
                stringResource(R.string.linked_waiting),
                color = purple,
                fontSize = 13.sp,
            )
        }
    }
}
