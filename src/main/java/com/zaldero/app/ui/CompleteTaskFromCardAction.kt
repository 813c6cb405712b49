/*
 * Remembers a callback that completes the row's task by id from the card itself, with the same
 * body as the swipe completion action.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zaldero.app.TidyViewModel

@Composable
internal fun rememberCompleteTaskFromCardAction(
    viewModel: TidyViewModel,
    row: TaskDisplayRow,
): () -> Unit = remember(viewModel, row) { { viewModel.complete(row.task.id) } }
