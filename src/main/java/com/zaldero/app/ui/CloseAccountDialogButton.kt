/*
 * Compose button that sets the shared deleteAccount flag back to false when tapped, so whatever
 * that flag shows is dismissed.
 */
package com.zaldero.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R

internal class CloseAccountDialogButton(private val deleteAccount: MutableState<Boolean>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is remembered per deleteAccount state object, so recomposition keeps
        // the same instance.
        AppTextButton(
            onClick = remember(deleteAccount) { { deleteAccount.value = false } },
        ) {
            Text(stringResource(R.string.done))
        }
    }
}
