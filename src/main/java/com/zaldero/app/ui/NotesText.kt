/*
 * Shows a task's notes in purple, right-aligned, and cut to three lines with an ellipsis.
 */
package com.zaldero.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.zaldero.app.R
import com.zaldero.app.domain.Task

@Composable
internal fun NotesText(task: Task) {
    // If notes is an empty string, the composer_no_notes resource text is shown.
    Text(task.notes.ifEmpty { stringResource(R.string.composer_no_notes) }, color = purple, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 3)
}
