/*
 * Renders the account part of the profile card: a local-data note, then one of two branches. With
 * no signed-in user it shows a Google continue button. Otherwise it shows the user's email with
 * sign-out and delete-account controls. Every action is disabled while either the screen-level
 * busy flag or the account state's busy flag is set. Opening deletion only sets the shared
 * deleteAccount flag, which DeleteAccountButton and CloseAccountDialogButton set back to false.
 */
package com.zaldero.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.data.GoogleAccountState

/**
 * Account section body, invoked with the ColumnScope of the card it is drawn in.
 */
internal class ProfileAccountContent(
    private val viewModel: TidyViewModel,
    private val context: Context,
    private val busy: Boolean,
    private val deleteAccount: MutableState<Boolean>,
    private val account: State<GoogleAccountState>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            stringResource(R.string.auth_local_data),
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // user is read from the account state on each composition, and a null user selects the
        // sign-in branch.
        val user = account.value.user
        if (user == null) {
            // While the account is busy, the button shows the working label; otherwise label is
            // null.
            GoogleContinueButton(
                onClick = remember(viewModel, context) { { viewModel.googleSignIn(context) } },
                enabled = !busy && !account.value.busy,
                modifier = Modifier.fillMaxWidth(),
                label = if (account.value.busy) stringResource(R.string.auth_working) else null,
            )
        } else {
            Text(stringResource(R.string.auth_signed_in), style = MaterialTheme.typography.titleMedium)
            Text(user.email, style = MaterialTheme.typography.bodyMedium)
            // The sign-out function reference is remembered per view model, so the same value is
            // passed on each recomposition.
            AppSecondaryButton(
                onClick = remember(viewModel) { viewModel::googleSignOut },
                enabled = !busy && !account.value.busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.auth_sign_out))
            }
            // This only raises deleteAccount; no deletion call is made here.
            AppTextButton(
                onClick =
                    remember(deleteAccount) {
                        { deleteAccount.value = true }
                    },
                enabled = !busy && !account.value.busy,
            ) {
                Text(stringResource(R.string.auth_delete_account_open))
            }
            if (account.value.busy) Text(stringResource(R.string.auth_working), color = muted)
        }
    }
}
