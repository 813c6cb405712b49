/*
 * Cancel button that sets the shared deleting flag to false when tapped. It is disabled while
 * busy, so the flag cannot be cleared while work is still running.
 */
package com.zaldero.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R

internal class CloseDeleteDialogButton(private val deleting: MutableState<Boolean>, private val busy: Boolean) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AppTextButton(
            onClick = remember(deleting) { { deleting.value = false } },
            enabled = !busy,
        ) {
            Text(stringResource(R.string.cancel))
        }
    }
}
