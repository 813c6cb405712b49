/*
 * Remembers a callback that marks this row as swiped open by storing its task id. This replaces
 * any other row's id.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberSetSwipeOpenAction(
    row: TaskDisplayRow,
    scheduleSwipeOpen: MutableState<String?>,
): () -> Unit = remember(row.task.id, scheduleSwipeOpen) {
    { scheduleSwipeOpen.value = row.task.id }
}
