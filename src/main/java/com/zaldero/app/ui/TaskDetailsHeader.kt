/*
 * Builds the task details header row. It holds a back button that calls close, a centred title
 * that takes the remaining width, and a fixed 48dp slot with an overflow menu for custom tasks.
 * Whether the menu is open is kept in the caller's MutableState, which DeleteTaskMenuItem also
 * uses to close the menu when delete is chosen.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.Task

@Composable
internal fun RowScope.TaskDetailsHeader(
    close: () -> Unit,
    task: Task,
    menu: MutableState<Boolean>,
    busy: Boolean,
    completed: Boolean,
    delete: () -> Unit,
) {
    AppBackButton(close)
    Text(
        stringResource(R.string.task_details_title),
        Modifier.weight(1f).padding(horizontal = 8.dp),
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 26.sp
    )
    // For non-custom tasks the Box is still 48dp wide but empty, so the weighted title gets the
    // same width in both cases.
    Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
        // Only custom tasks offer the overflow menu with the delete action
        if (task.custom) {
            // The button is disabled while busy or once the task is completed, so the menu cannot
            // be opened from it in those states.
            IconButton(onClick = { menu.value = true }, enabled = !busy && !completed) { Icon(Icons.Default.MoreVert, stringResource(R.string.more)) }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DeleteTaskMenuItem(menu, delete)
            }
        }
    }
}
