package com.zaldero.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.UiState

/**
 * Profile page body. Every control that changes data or navigates is disabled while busy, so no
 * second action can start during a running one.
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
        // The backdrop comes before safeDrawingPadding so it fills the area under the system bars.
        // imePadding then lifts the content above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .homelyBackdrop()
                .safeDrawingPadding()
                .imePadding()
                .padding(AppPageInset),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            AppPageHeader(
                title = stringResource(R.string.profile_page_title),
                onBack = close,
                backEnabled = !busy
            )
            // weight(1f) gives this scrolling column only the height left under the header, so the
            // header stays put while the rest scrolls.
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
                    // The 148dp box around the 120dp avatar leaves a 14dp ring on each side where
                    // the radial glow shows.
                    Box(
                        modifier = Modifier
                            .size(148.dp)
                            .background(
                                Brush.radialGradient(
                                    listOf(Purple.copy(alpha = 0.18f), Color.Transparent)
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        ProfileAvatar(state.preferences.photoPath, nameState.value, Modifier.size(120.dp))
                    }
                    if (state.premium.showMembership) {
                        PremiumMemberBadge()
                    }
                    // The lambda is remembered per launcher so it is not rebuilt on each
                    // recomposition. The picker is limited to image MIME types.
                    AppTextButton(
                        onClick = remember(photoLauncher) { { photoLauncher.launch(arrayOf("image/*")) } },
                        enabled = !busy
                    ) {
                        Text(stringResource(R.string.profile_change_photo))
                    }
                    // Shows the signed-out text when there is no user or the user has no email.
                    Text(
                        text = accountState.value.user?.email ?: stringResource(R.string.profile_signed_out),
                        color = Muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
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
                // Saves the trimmed name; close runs only when displayName invokes the callback.
                // The button stays disabled for a blank name, so whitespace alone is never saved.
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
                    color = Purple,
                    style = MaterialTheme.typography.titleMedium
                )
                TidyCard {
                    ProfileAccountSection(viewModel, context, busy, deleteAccountState, accountState)
                }
                // Only sets deletingState to true; nothing is deleted at this point.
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
