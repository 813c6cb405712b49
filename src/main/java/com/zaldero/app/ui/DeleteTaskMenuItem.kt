/*
 * Renders one delete entry for a dropdown menu, which closes the menu through the caller's shared
 * state and then runs the caller's delete action.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R

@Composable
internal fun ColumnScope.DeleteTaskMenuItem(menu: MutableState<Boolean>, delete: () -> Unit) {
    // Because menu.value is cleared before delete() is called, the menu is already marked closed
    // even if delete() throws or moves to another screen.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete)) },
        onClick = { menu.value = false; delete() },
        leadingIcon = { Icon(Icons.Default.Delete, null) }
    )
}
