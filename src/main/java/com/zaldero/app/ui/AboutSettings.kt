/*
 * Shows the About part of settings as one tappable row per AboutAction, followed by a fixed
 * version row. Tapping terms or privacy sets legalDocument, which opens a LegalDocumentScreen.
 * Tapping rate calls openAboutLink, which tries the Play Store app first and then a web URL. Any
 * result other than OPENED sets pendingAction and linkFailed, which together show an AlertDialog.
 * Every piece of this state is held with rememberSaveable, so an open dialog or document is
 * restored after the activity is recreated.
 */
package com.zaldero.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R

@Composable
fun AboutSettings(
    enabled: Boolean
) {
    val context = LocalContext.current
    // While this is non-null the AlertDialog is shown; OK and dismiss both reset it to null. Only
    // the RATE branch ever sets it.
    var pendingAction by rememberSaveable { mutableStateOf<AboutAction?>(null) }
    var linkFailed by rememberSaveable { mutableStateOf(false) }
    // While non-null, LegalDocumentScreen is composed after the Column; its close callback sets it
    // back to null.
    var legalDocument by rememberSaveable { mutableStateOf<LegalDocument?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth().homelyPanel(),
            color = Color.Transparent
        ) {
            Column {
                // Each action gets a row and then a divider, so a divider also separates the last
                // action from the version row.
                AboutAction.entries.forEach { action ->
                    AboutRow(
                        title = stringResource(action.title),
                        glyph = action.glyph,
                        enabled = enabled
                    ) {
                        // A when with else maps TERMS to TERMS and every other non-RATE action to
                        // PRIVACY. Legal documents never go through openAboutLink.
                        if (action != AboutAction.RATE) {
                            legalDocument = when (action) {
                                AboutAction.TERMS -> LegalDocument.TERMS
                                else -> LegalDocument.PRIVACY
                            }
                        } else {
                            when (val result = openAboutLink(context, action)) {
                                LinkResult.OPENED -> Unit
                                else -> {
                                    // NOT_CONFIGURED leaves linkFailed false, so the dialog shows
                                    // the unpublished text. FAILED sets it true, so the dialog
                                    // shows the unavailable text instead.
                                    linkFailed = result == LinkResult.FAILED
                                    pendingAction = action
                                }
                            }
                        }
                    }
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 60.dp, end = 20.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .4f)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp).padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = stringResource(R.string.about_version),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The version is a literal string here and is not read from the installed
                    // package.
                    Text(
                        "0.4.0",
                        color = muted,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
    legalDocument?.let { document -> LegalDocumentScreen(document) { legalDocument = null } }
    // The dialog text is picked in a fixed order: a failed link comes first, then the unpublished
    // text for RATE, then the preparing text.
    pendingAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = { AppTextButton(onClick = { pendingAction = null }) { Text("OK") } },
            title = { Text(stringResource(action.title)) },
            text = {
                Text(
                    stringResource(
                        if (linkFailed) R.string.about_link_unavailable
                        else if (action == AboutAction.RATE) R.string.about_rate_unpublished
                        else R.string.about_document_preparing
                    )
                )
            }
        )
    }
}

/**
 * Lays out a leading purple glyph, the title with an optional caption under it, and a trailing
 * arrow. The whole row is one click target, and it is inert when enabled is false. The only call
 * above passes no description, so no caption is drawn.
 */
@Composable
private fun AboutRow(
    title: String,
    glyph: AppGlyph,
    enabled: Boolean,
    description: String? = null,
    onClick: () -> Unit
) {
    Surface(onClick = onClick, enabled = enabled, color = Color.Transparent) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp).padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            AppIcon(glyph, contentDescription = null, modifier = Modifier.size(24.dp), tint = purple)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                description?.let { Caption(it) }
            }
            AppIcon(AppGlyph.RIGHT, contentDescription = null, modifier = Modifier.size(20.dp), tint = purple)
        }
    }
}

private fun openAboutLink(context: Context, action: AboutAction): LinkResult {
    // A null destination, from TERMS, PRIVACY or a blank package name, returns NOT_CONFIGURED
    // before any intent is started. The package name is URI-encoded before it goes into the https
    // URL.
    val destination = when (action) {
        AboutAction.TERMS, AboutAction.PRIVACY -> null
        // No store package name is set, so rating ends as NOT_CONFIGURED.
        AboutAction.RATE -> AboutLinks.PLAY_STORE_PACKAGE.takeIf { it.isNotBlank() }?.let {
            "https://play.google.com/store/apps/details?id=${Uri.encode(it)}"
        }
    } ?: return LinkResult.NOT_CONFIGURED

    if (action == AboutAction.RATE) {
        // The market intent is limited to the Play Store package. If that app is absent,
        // startActivity throws ActivityNotFoundException, marketStarted becomes false, and control
        // falls through to the web URL.
        val marketStarted = try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${Uri.encode(AboutLinks.PLAY_STORE_PACKAGE)}"))
                    .setPackage("com.android.vending")
            )
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
        if (marketStarted) return LinkResult.OPENED
    }

    // This is a plain ACTION_VIEW on the https address, so any browser can handle it. FAILED is
    // returned only when no activity at all accepts the intent.
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destination)))
        LinkResult.OPENED
    } catch (_: ActivityNotFoundException) {
        LinkResult.FAILED
    }
}
