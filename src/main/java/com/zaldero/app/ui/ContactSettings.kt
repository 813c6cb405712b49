/*
 * Renders the contact settings card, and tapping it starts a mailto draft to the shared contact
 * address. Two saved flags drive one dialog: showAvailabilityNotice opens it, and launchFailed
 * picks whether the text says no mail app was found or that email contact is still being prepared.
 */
package com.zaldero.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R

/** Opens a mail draft to the contact address; a blank address or a missing mail app shows a notice instead. */
@Composable
fun ContactSettingsCategory() {
    val context = LocalContext.current
    // rememberSaveable keeps both flags across configuration changes such as rotation, so an open
    // dialog keeps its text.
    var showAvailabilityNotice by rememberSaveable { mutableStateOf(false) }
    var launchFailed by rememberSaveable { mutableStateOf(false) }
    SettingsCategoryCard(
        title = stringResource(R.string.settings_contact),
        subtitle = stringResource(R.string.settings_contact_description),
        icon = AppGlyph.MAIL,
    ) {
        if (ContactLinks.EMAIL.isBlank()) {
            // Reset here so that a failure from an earlier tap does not select the wrong dialog
            // text.
            launchFailed = false
            showAvailabilityNotice = true
        } else {
            try {
                // ACTION_SENDTO with a mailto URI matches only apps that handle mail, and
                // startActivity throws ActivityNotFoundException when none does.
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ContactLinks.EMAIL, null)))
            } catch (error: ActivityNotFoundException) {
                launchFailed = true
                showAvailabilityNotice = true
            }
        }
    }
    if (showAvailabilityNotice) {
        AlertDialog(
            onDismissRequest = { showAvailabilityNotice = false },
            confirmButton = { AppTextButton(onClick = { showAvailabilityNotice = false }) { Text(stringResource(R.string.action_ok)) } },
            title = { Text(stringResource(R.string.settings_contact)) },
            text = { Text(stringResource(if (launchFailed) R.string.contact_email_unavailable else R.string.contact_email_preparing)) },
        )
    }
}
