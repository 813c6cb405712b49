/*
 * Remembers a callback that closes the open swipe, then opens the details for the row's task by
 * storing its id.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberShowDetailsSwipeAction(
    row: TaskDisplayRow,
    scheduleSwipeOpen: MutableState<String?>,
    roomTaskDetails: MutableState<String?>,
): () -> Unit = remember(row.task.id, scheduleSwipeOpen, roomTaskDetails) {
    {
        // Clearing the swipe id first means no row stays swiped open while the details are shown.
        scheduleSwipeOpen.value = null
        roomTaskDetails.value = row.task.id
    }
}
