/*
 * Shows a full-screen profile editor with a name field, a photo picker, the Google account area,
 * and two destructive actions that each ask for confirmation first. Stored values come from
 * state.preferences, and Google account data comes from viewModel.accountState, collected with the
 * lifecycle. User actions go back to TidyViewModel methods, and the screen redraws from whatever
 * state they produce. Two busy flags gate different things: the busy parameter gates closing and
 * local deletion, while accountState.busy gates the Google buttons. The smaller composables below
 * it supply the Google-styled button, the avatar picker, the labelled field and the name check.
 */
package com.zaldero.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState

/**
 * Profile screen body; close is the caller's exit callback, and every path that leaves the screen
 * calls it.
 */
@Composable
fun ProfileScreen(
    state: UiState,
    busy: Boolean,
    viewModel: TidyViewModel,
    close: () -> Unit,
) {
    // The remembered draft is keyed on the stored displayName, so when the view model stores a new
    // name the draft resets to it; otherwise the draft survives recomposition and configuration
    // changes.
    var name by rememberSaveable(state.preferences.displayName) { mutableStateOf(state.preferences.displayName) }
    // Collected with the lifecycle, so account updates are only taken in while the screen is at
    // least started.
    val accountState by viewModel.accountState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The two confirmation flags are saveable, so an open confirmation dialog stays open after
    // rotation.
    var confirmDeleteAccount by rememberSaveable { mutableStateOf(false) }
    var confirmDeletingTidy by rememberSaveable { mutableStateOf(false) }
    // OpenDocument returns null when the picker is cancelled; the let skips that case, so only a
    // chosen URI reaches profilePhoto.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::profilePhoto) }

    // Closing is ignored while busy, so the screen cannot be dismissed while an operation is
    // running. Otherwise a non-blank name is saved first and the screen closes once it is stored.
    AppFullscreenDialog(onDismissRequest = { if (!busy) { if (name.isBlank()) close() else viewModel.displayName(name.trim(), close) } }) {
        // Full-size surface painted with the shared background, so the dialog fully covers what
        // lies beneath it.
        Surface(modifier = Modifier.fillMaxSize(), color = background) {
            // Sections are spaced by spacing.xl; the photo and name stay grouped in their own
            // inner column.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(spacing.xl),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    ProfilePhotoPicker(
                        value = state.preferences.photoPath,
                        size = 150,
                        onPick = { photo.launch(arrayOf("image/jpeg", "image/png", "image/webp", "image/*")) },
                        onClear = viewModel::clearProfilePhoto,
                        modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.CenterVertically),
                    )
                    // An empty result from profileNameError means no error.
                    FormField(
                        label = stringResource(R.string.profile_name),
                        value = name,
                        onValue = { name = it },
                        singleLine = true,
                        error = profileNameError(name.trim()).takeIf { it.isNotEmpty() },
                    )
                }
                // Splits the editable profile from the account section.
                HorizontalDivider()
                // A signed-in user sees only their email; without a user the sign-in button is
                // shown instead.
                if (accountState.user != null) {
                    Text(
                        accountState.user?.email.orEmpty(),
                        color = AppColors.current.foreground,
                        style = AppType.current.body,
                    )
                } else {
                    // While accountState.busy is true the button is disabled and label becomes
                    // null, and GoogleContinueButton then falls back to the same default caption.
                    GoogleContinueButton(
                        onClick = { viewModel.googleSignIn(context) },
                        enabled = !accountState.busy,
                        modifier = Modifier.fillMaxWidth(),
                        label = stringResource(R.string.profile_google_continue).takeIf { !accountState.busy },
                    )
                }
                // Only a signed-in user gets the account deletion button, and pressing it just
                // raises the confirmation flag; nothing is deleted until the dialog is confirmed.
                if (accountState.user != null) {
                    AppButton(
                        onClick = { confirmDeleteAccount = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !accountState.busy,
                        variant = AppButtonVariant.Destructive,
                        size = AppButtonSize.Large,
                    ) {
                        Text(stringResource(R.string.profile_delete_google_account), textAlign = TextAlign.Center)
                    }
                }
                // The divider lives inside this branch, so no stray divider is left when there is
                // no local profile.
                if (state.preferences.displayName.isNotBlank() || state.preferences.photoPath.isNotBlank()) {
                    HorizontalDivider()
                    // Disabled while busy, so a second local deletion cannot start during a
                    // running operation.
                    AppButton(
                        onClick = { confirmDeletingTidy = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        variant = AppButtonVariant.Destructive,
                        size = AppButtonSize.Large,
                    ) {
                        Text(stringResource(R.string.profile_delete_local), textAlign = TextAlign.Center)
                    }
                }
            }
        }
        // Receives the current account issue together with the handler that clears it in the view
        // model.
        GoogleAccountIssue(accountState.issue, viewModel::dismissAccountIssue)
        if (confirmDeleteAccount) {
            // This dialog can always be dismissed, even while the account is busy; only its
            // confirm button is disabled during account work.
            AlertDialog(
                onDismissRequest = { confirmDeleteAccount = false },
                confirmButton = {
                    AppButton(
                        onClick = {
                            confirmDeleteAccount = false
                            viewModel.deleteGoogleAccount(context)
                        },
                        enabled = !accountState.busy,
                        variant = AppButtonVariant.Destructive,
                    ) {
                        Text(stringResource(R.string.profile_delete_google_account))
                    }
                },
                dismissButton = {
                    AppButton(onClick = { confirmDeleteAccount = false }, variant = AppButtonVariant.Secondary) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = {
                    Text(
                        stringResource(R.string.profile_delete_google_account_title),
                        color = AppColors.current.foreground,
                        style = AppType.current.headline2,
                    )
                },
                text = {
                    Text(
                        stringResource(R.string.profile_delete_google_account_body),
                        modifier = Modifier.padding(top = spacing.md),
                        color = AppColors.current.muted,
                        style = AppType.current.body,
                    )
                },
            )
        }
        // Unlike the account dialog, this one refuses dismissal while busy, so it stays on screen
        // until the running operation ends.
        if (confirmDeletingTidy) {
            // On confirm the flag is cleared, deleteLocalProfile starts with an empty callback,
            // and close runs right away rather than after the deletion finishes.
            AlertDialog(
                onDismissRequest = { if (!busy) confirmDeletingTidy = false },
                confirmButton = {
                    AppButton(
                        onClick = {
                            confirmDeletingTidy = false
                            viewModel.deleteLocalProfile {}
                            close()
                        },
                        enabled = !busy,
                        variant = AppButtonVariant.Destructive,
                    ) {
                        Text(stringResource(R.string.delete))
                    }
                },
                dismissButton = {
                    AppButton(onClick = { if (!busy) confirmDeletingTidy = false }, variant = AppButtonVariant.Secondary) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = {
                    Text(
                        stringResource(R.string.profile_delete_tidy_title),
                        color = AppColors.current.foreground,
                        style = AppType.current.headline2,
                    )
                },
                text = {
                    Text(
                        stringResource(R.string.profile_delete_tidy_body),
                        modifier = Modifier.padding(top = spacing.md),
                        color = AppColors.current.muted,
                        style = AppType.current.body,
                    )
                },
            )
        }
    }
}

/**
 * Google sign-in button with fixed colours instead of theme colours, a minimum height of 48dp, and
 * 24dp corners, so it looks the same in every theme.
 */
@Composable
fun GoogleContinueButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // One grey serves both as the border and as the disabled text colour, so a disabled button
    // keeps an outline that matches its text.
    val outlineGray = androidx.compose.ui.graphics.Color(0xFF747775)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = androidx.compose.ui.graphics.Color.White, contentColor = androidx.compose.ui.graphics.Color(0xFF1F1F1F), disabledContainerColor = androidx.compose.ui.graphics.Color(0xFFF2F2F2), disabledContentColor = outlineGray),
        border = BorderStroke(1.dp, outlineGray),
        contentPadding = PaddingValues(12.dp, 12.dp),
    ) {
        // Decorative icon with no content description, so accessibility services read only the
        // caption.
        Image(painterResource(R.drawable.google_g), contentDescription = null, modifier = Modifier.size(20.dp), contentScale = ContentScale.Fit)
        // Fixed gap between the icon and the caption; the caption's weight then takes all
        // remaining width, which centres the text in the space after the icon.
        Spacer(Modifier.width(10.dp))
        // Falls back to the default caption when no label is given
        Text(label ?: stringResource(R.string.profile_google_continue), modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
    }
}

/** The avatar with buttons to pick a new photo and, when one is set, to remove it. */
@Composable
fun ProfilePhotoPicker(
    value: String,
    size: Int,
    onPick: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stacks the avatar and the text buttons, centred horizontally within the width that the
    // caller passes in.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The size parameter is a plain Int turned into dp here; for example, ProfileScreen passes
        // 150, which gives a 150dp avatar.
        ProfileAvatar(value, "", Modifier.size(size.dp))
        // Always offered; the picker itself runs in the caller through onPick.
        AppTextButton(onPick) { Text(stringResource(R.string.profile_change_photo)) }
        // The remove button appears only when a path is stored, so an empty or blank value hides
        // it.
        if (value.isNotBlank()) {
            AppTextButton(onClear) { Text(stringResource(R.string.profile_photo_remove)) }
        }
    }
}

/** A labelled text field that shows error below it and marks itself invalid when error is set. */
@Composable
fun FormField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    singleLine: Boolean,
    error: String?,
) {
    // A null error gives neither supporting text nor the error state; any non-null string turns on
    // both at once.
    AppTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
    )
}

/** Empty when the name can be saved; a blank name is refused. */
@Composable
fun profileNameError(name: String): String =
    if (name.isBlank()) stringResource(R.string.profile_name_required) else ""
