/*
 * Builds the profile screen in Compose. ProfilePage owns the screen state: a draft of the name,
 * two flags for the delete confirmations, the photo picker launcher and the collected account
 * state. It hands them to ProfileScreenContent, which draws the page and only writes to those
 * holders or calls the view model. Each deletion takes two steps: a button sets a flag, then
 * ProfilePage shows the matching AlertDialog above the content while that flag is true. The shared
 * busy flag blocks back navigation, edits, most buttons and most dismissals while an operation
 * runs.
 */
package com.zaldero.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaldero.app.R
import com.zaldero.app.UiState

/**
 * Keeps no state of its own; each MutableState here belongs to ProfilePage, so a write from this
 * class recomposes the page that owns it. It is used by calling the instance inside composition.
 */
internal class ProfileScreenContent(
    private val close: () -> Unit,
    private val busy: Boolean,
    private val nameState: MutableState<String>,
    private val viewModel: com.zaldero.app.TidyViewModel,
    private val deletingState: MutableState<Boolean>,
    private val state: UiState,
    private val photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val accountState: State<com.zaldero.app.data.GoogleAccountState>,
    private val context: Context,
    private val deleteAccountState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .homelyBackdrop()
                .safeDrawingPadding()
                .imePadding()
                .padding(appPageInset),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Back is disabled while busy, matching the dismiss guard in ProfilePage, so the page
            // cannot close mid-operation.
            AppPageHeader(
                title = stringResource(R.string.profile_page_title),
                onBack = close,
                backEnabled = !busy
            )
            // weight(1f) gives this column the height left below the header, which bounds
            // verticalScroll and keeps the header fixed while the rest scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 148 dp box with a radial gradient sits behind a 120 dp avatar, leaving a
                    // 14 dp halo on each side: (148 - 120) / 2 = 14.
                    Box(
                        modifier = Modifier
                            .size(148.dp)
                            .background(
                                Brush.radialGradient(
                                    listOf(purple.copy(alpha = 0.18f), Color.Transparent)
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        ProfileAvatar(state.preferences.photoPath, nameState.value, Modifier.size(120.dp))
                    }
                    if (state.premium.showMembership) {
                        PremiumMemberBadge()
                    }
                    // The lambda is remembered per launcher so it is not rebuilt on every
                    // recomposition. The picker is limited to image types, and its result is
                    // handled by the callback given in ProfilePage.
                    AppTextButton(
                        onClick = remember(photoLauncher) { { photoLauncher.launch(arrayOf("image/*")) } },
                        enabled = !busy
                    ) {
                        Text(stringResource(R.string.profile_change_photo))
                    }
                    // A path made only of whitespace counts as no photo, so the remove button is
                    // hidden.
                    if (state.preferences.photoPath.isNotBlank()) {
                        AppTextButton(onClick = viewModel::clearProfilePhoto, enabled = !busy) {
                            Text(stringResource(R.string.profile_photo_remove))
                        }
                    }
                    // Shows the signed-out text when no user is signed in.
                    Text(
                        text = accountState.value.user?.email ?: stringResource(R.string.profile_signed_out),
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Example: typing "Ann\tLee" stores "AnnLee", because a tab is an ISO control
                // character. A pasted 35-character name keeps its first 30 characters.
                AppTextField(
                    nameState.value,
                    remember(nameState) {
                        { raw: String ->
                            // Drop control characters and cap the name at 30 characters.
                            nameState.value = raw.filterNot { it.isISOControl() }.take(30)
                        }
                    },
                    Modifier.fillMaxWidth(),
                    !busy,
                    true,
                    label = { Text(stringResource(R.string.profile_name_label)) }
                )
                // The saved name is trimmed, so "  Ann " is stored as "Ann". The enabled check
                // rejects names that are blank or only spaces, so an empty name is never sent.
                // close runs only when the view model invokes the completion callback.
                AppButton(
                    onClick = remember(viewModel, nameState, close) {
                        { viewModel.displayName(nameState.value.trim()) { close() } }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && nameState.value.isNotBlank()
                ) {
                    Text(stringResource(R.string.profile_save))
                }
                Text(
                    text = stringResource(R.string.profile_account_heading),
                    color = purple,
                    style = MaterialTheme.typography.titleMedium
                )
                // This receives deleteAccountState, the flag ProfilePage watches to show the
                // account deletion dialog. It is invoked with the card's scope as receiver.
                TidyCard {
                    ProfileAccountContent(viewModel, context, busy, deleteAccountState, accountState)(this)
                }
                // This only raises the flag. Local deletion happens only after confirming the
                // dialog in ProfilePage.
                AppSecondaryButton(
                    onClick = remember(deletingState) { { deletingState.value = true } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) {
                    Text(stringResource(R.string.profile_delete_data))
                }
            }
        }
    }
}

/**
 * Hosts the profile page full screen, with the confirmations for deleting the local profile and
 * the Google account, and the account issue dialog above it.
 */
@Composable
internal fun ProfilePage(state: UiState, busy: Boolean, viewModel: com.zaldero.app.TidyViewModel, close: () -> Unit) {
    // Keyed on the stored display name, so the draft survives configuration changes but resets to
    // the stored value whenever that value changes, dropping unsaved edits.
    val nameState = rememberSaveable(state.preferences.displayName) { mutableStateOf(state.preferences.displayName) }
    // Both confirmation flags are saveable, so an open dialog reappears after rotation.
    val deletingState = rememberSaveable { mutableStateOf(false) }
    val deleteAccountState = rememberSaveable { mutableStateOf(false) }
    // A cancelled picker returns null, and then nothing reaches the view model.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::profilePhoto)
    }
    // Collection follows the lifecycle, so account updates stop while the screen is not at least
    // started.
    val accountState = viewModel.accountState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A dismiss request is ignored while busy.
    AppFullscreenDialog({ if (!busy) close() }) {
        // The content is composed before the dialogs, so the dialogs draw above it.
        ProfileScreenContent(close, busy, nameState, viewModel, deletingState, state, photoLauncher, accountState, context, deleteAccountState)()
        if (deletingState.value) {
            // This dialog cannot be dismissed while busy, and both of its buttons receive the busy
            // flag.
            AlertDialog(
                onDismissRequest = { if (!busy) deletingState.value = false },
                confirmButton = { DeleteLocalProfileButton(viewModel, deletingState, close, busy)() },
                dismissButton = { CloseDeleteDialogButton(deletingState, busy)() },
                title = { Text(stringResource(R.string.profile_delete_local)) },
                text = { Text(stringResource(R.string.profile_delete_confirm)) },
            )
        }
        if (deleteAccountState.value) {
            // Unlike the local deletion dialog, this one dismisses whatever the busy flag is.
            AlertDialog(
                onDismissRequest = { deleteAccountState.value = false },
                confirmButton = { DeleteAccountButton(deleteAccountState, viewModel, context, accountState)() },
                dismissButton = { CloseAccountDialogButton(deleteAccountState)() },
                title = { Text(stringResource(R.string.auth_delete)) },
                text = { Text(stringResource(R.string.auth_delete_confirm)) },
            )
        }
        // Composed last, so an account issue shows above both confirmations.
        GoogleAccountIssue(accountState.value.issue, DismissAccountIssueAction(viewModel))
    }
}
