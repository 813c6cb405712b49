/*
 * Remembers a callback that closes any open swipe, then stores the row's task as the one to
 * delete.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zaldero.app.domain.Task

/**
 * Keyed on row alone, so both state holders captured at first are kept until row changes.
 */
@Composable
internal fun rememberDeleteTaskAction(
    row: TaskDisplayRow,
    scheduleSwipeOpen: MutableState<String?>,
    delete: MutableState<Task?>,
): () -> Unit = remember(row) { { scheduleSwipeOpen.value = null; delete.value = row.task } }
