/*
 * Remembers a callback that completes the row's task by id through the view model.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zaldero.app.TidyViewModel

@Composable
internal fun rememberCompleteTaskAction(
    viewModel: TidyViewModel,
    row: TaskDisplayRow,
): () -> Unit = remember(viewModel, row) { { viewModel.complete(row.task.id) } }
