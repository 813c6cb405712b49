/*
 * Composable confirm button for deleting the local profile. A tap calls
 * viewModel.deleteLocalProfile and passes a callback that clears the deleting flag and then runs
 * close. The button is disabled while busy.
 */
package com.zaldero.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel

internal class DeleteLocalProfileButton(
    private val viewModel: TidyViewModel,
    private val deleting: MutableState<Boolean>,
    private val close: () -> Unit,
    private val busy: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AppTextButton(
            onClick =
                remember(viewModel, deleting, close) {
                    {
                        // deleting and close change only when the view model invokes this
                        // callback, not at tap time; clearing the flag comes before close.
                        viewModel.deleteLocalProfile {
                            deleting.value = false
                            close()
                        }
                    }
                },
            enabled = !busy,
        ) {
            Text(stringResource(R.string.delete_local_profile_confirm_button), color = MaterialTheme.colorScheme.error)
        }
    }
}
