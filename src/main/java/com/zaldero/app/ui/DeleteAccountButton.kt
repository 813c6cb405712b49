/*
 * Composable button that confirms deleting the Google account. A tap clears the deleteAccount flag
 * and then asks the view model to delete the account with the given context. The button reads
 * account.value.busy during composition, so it is disabled and recomposed while that state reports
 * work in progress.
 */
package com.zaldero.app.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.data.GoogleAccountState

internal class DeleteAccountButton(
    private val deleteAccount: MutableState<Boolean>,
    private val viewModel: TidyViewModel,
    private val context: Context,
    private val account: State<GoogleAccountState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AppTextButton(
            onClick =
                remember(deleteAccount, viewModel, context) {
                    {
                        // The flag is lowered before the view model call, so anything driven by it
                        // is hidden before deletion starts.
                        deleteAccount.value = false
                        viewModel.deleteGoogleAccount(context)
                    }
                },
            enabled = !account.value.busy,
        ) {
            Text(stringResource(R.string.auth_delete_account), color = MaterialTheme.colorScheme.error)
        }
    }
}
