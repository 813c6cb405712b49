/*
 * Keeps completed tasks on screen briefly so their removal can animate. rememberTaskDisplayRows
 * merges each new task list with the remembered rows and flags completed rows that dropped out as
 * exiting. TaskExitAnimation hides exiting rows with a delayed fade and then a shrink, and the
 * rows later reset to the plain task list.
 */
package com.zaldero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.zaldero.app.domain.Task
import kotlinx.coroutines.delay

@Composable
fun rememberTaskDisplayRows(tasks: List<Task>, completedIds: Set<String>, motion: Boolean): List<TaskDisplayRow> {
    val rows = remember { mutableStateOf(tasks.map(::TaskDisplayRow)) }
    LaunchedEffect(tasks, completedIds, motion) {
        if (motion) {
            // Rows that vanished because they were completed stay visible as exiting
            // until their exit animation has had time to play.
            val incoming = tasks.associateBy(Task::id)
            val existingIds = rows.value.map { it.task.id }.toSet()
            // Rows still present take fresh task data but keep their old order, and rows that
            // vanished survive only if their id is completed.
            val retained = rows.value.mapNotNull { row ->
                incoming[row.task.id]?.let(::TaskDisplayRow)
                    ?: row.takeIf { it.task.id in completedIds }?.copy(exiting = true)
            }
            val inserted = tasks.filter { it.id !in existingIds }.map(::TaskDisplayRow)
            rows.value = retained + inserted
            // The 500 ms pause covers the whole exit, which ends at 440 ms (240 ms delay plus 200
            // ms shrink).
            if (rows.value.any { it.exiting }) delay(500)
        }
        // After the delay this drops the exiting rows. A key change during the delay cancels this
        // step and restarts the merge from the current rows.
        rows.value = tasks.map(::TaskDisplayRow)
    }
    return if (motion) rows.value else tasks.map(::TaskDisplayRow)
}

@Composable
fun TaskExitAnimation(
    row: TaskDisplayRow,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(
        visible = !row.exiting,
        exit = fadeOut(tween(durationMillis = 180, delayMillis = 180), targetAlpha = 0f) +
            shrinkVertically(
                animationSpec = tween(durationMillis = 200, delayMillis = 240),
                shrinkTowards = Alignment.Top,
            ),
    ) {
        content()
    }
}
