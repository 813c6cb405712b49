/*
 * Shows a modal error dialog for a sign-in problem, choosing one message string per issue value.
 * The caller controls visibility by passing an issue or null.
 */
package com.zaldero.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.data.AccountIssue

@Composable
fun GoogleAccountIssue(issue: AccountIssue?, dismiss: () -> Unit) {
    issue ?: return
    // Both OK and an outside dismissal call the same callback, which must clear the issue or the
    // dialog stays up.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { AppTextButton(dismiss) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.auth_title)) },
        text = {
            Text(stringResource(when (issue) {
                AccountIssue.CONFIGURATION -> R.string.auth_configuration
                AccountIssue.NO_ACCOUNT -> R.string.auth_no_account
                AccountIssue.NETWORK -> R.string.auth_network
                AccountIssue.FAILED -> R.string.auth_failed
            }))
        },
    )
}
