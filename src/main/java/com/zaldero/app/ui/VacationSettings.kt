/*
 * Shows vacation mode in two forms: a compact card that only calls `open` when tapped, and a full
 * panel that shows the current state and lets the user start or end a vacation. Both read the same
 * nullable `Vacation`, where null means no vacation is running. In the panel, the main button
 * either shows a confirmation dialog or hands off to `openPremium`. Only the dialog's confirm
 * button calls `change`, passing `true` to start and `false` to end. The `confirm` flag is the
 * panel's only local state and is kept with `rememberSaveable`.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.Vacation
import com.zaldero.app.domain.vacationDays

/**
 * A tap anywhere on the card calls `open`; the card has no other behaviour and picks its subtitle
 * and trailing glyph from `vacation` and `premium`.
 */
@Composable
fun VacationProfileCard(
    vacation: Vacation?,
    premium: Boolean,
    open: () -> Unit,
) {
    // The Surface is transparent so the `homelyPanel` background shows through, and it uses the
    // same 24dp corners so the click ripple fits that panel.
    Surface(
        onClick = open,
        modifier = Modifier.fillMaxWidth().homelyPanel(RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
    ) {
        Row(
            Modifier
                .heightIn(min = 84.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(accentBrush),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(AppGlyph.PAUSE, null, Modifier.size(24.dp), Color.White)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(stringResource(R.string.vacation_title), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle is chosen only by whether a vacation exists, not by `premium`.
                Text(
                    stringResource(if (vacation == null) R.string.vacation_short else R.string.vacation_active),
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // The lock appears only when the user is not premium and no vacation is running. For
            // example, premium=false with an active vacation shows RIGHT, because ending a running
            // vacation does not go through the premium check.
            AppIcon(
                if (!premium && vacation == null) AppGlyph.LOCK else AppGlyph.RIGHT,
                null,
                Modifier.size(20.dp),
                purple,
            )
        }
    }
}

@Composable
fun VacationContent(
    vacation: Vacation?,
    today: Long,
    enabled: Boolean,
    premium: Boolean,
    openPremium: () -> Unit,
    change: (Boolean) -> Unit,
) {
    // While true, the dialog below is shown. `rememberSaveable` keeps it open across configuration
    // changes.
    var confirm by rememberSaveable { mutableStateOf(false) }
    val active = vacation != null
    // With no vacation, this falls back to 0; the value is only displayed when `active` is true.
    val days = vacation?.let { vacationDays(it, today) } ?: 0L
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = Color.Transparent,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.primaryContainer),
                        ),
                    )
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                AppIcon(
                    AppGlyph.PAUSE,
                    null,
                    Modifier.size(42.dp),
                    MaterialTheme.colorScheme.onTertiaryContainer,
                )
                Text(
                    stringResource(if (active) R.string.vacation_active else R.string.vacation_heading),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The start-date line is omitted when no vacation is running.
                vacation?.let {
                    Text(
                        stringResource(R.string.vacation_since, formatPlannedDate(it.startedDay)),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(stringResource(R.string.vacation_description), style = MaterialTheme.typography.bodyLarge)
            }
        }

        TidyCard {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp) ) {
                VacationNotes()
            }
        }
        // The elapsed-day count uses the `days` value computed above from `today`.
        if (active) {
            Text(
                stringResource(R.string.vacation_elapsed, days),
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
        }
        // Either an active vacation or premium access opens the confirmation; otherwise the tap
        // goes to `openPremium`. As a result, ending a vacation never requires premium, but
        // starting one does.
        AppButton(
            onClick = {
                if (active || premium) confirm = true else openPremium()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            // The label follows the same order as the click handler: end if active, otherwise
            // start if premium, otherwise unlock.
            Text(
                stringResource(
                    when {
                        active -> R.string.vacation_end
                        premium -> R.string.vacation_start
                        else -> R.string.vacation_unlock
                    },
                ),
            )
        }
    }

    if (confirm) {
        // A dismiss request is ignored while `enabled` is false, and both buttons are disabled
        // then too, so the dialog stays up until input is enabled again. Confirming clears
        // `confirm` first and then calls `change(!active)`.
        AlertDialog(
            onDismissRequest = { if (enabled) confirm = false },
            confirmButton = {
                AppTextButton(
                    onClick = { confirm = false; change(!active) },
                    enabled = enabled,
                    content = { Text(stringResource(if (active) R.string.vacation_end else R.string.vacation_start)) },
                )
            },
            dismissButton = {
                AppTextButton(
                    onClick = { confirm = false },
                    enabled = enabled,
                    content = { Text(stringResource(R.string.cancel)) },
                )
            },
            title = { Text(stringResource(if (active) R.string.vacation_end else R.string.vacation_start)) },
            text = {
                Text(
                    if (active) stringResource(R.string.vacation_end_confirm, days)
                    else stringResource(R.string.vacation_start_confirm),
                )
            },
        )
    }
}

/** The vacation notes on notifications, due dates and ending it by hand, one line each. */
@Composable
private fun VacationNotes() {
    // Each pair links a glyph to a string resource, and the rows are drawn in this order.
    listOf(
        AppGlyph.BELL to R.string.vacation_notifications,
        AppGlyph.CALENDAR to R.string.vacation_dates,
        AppGlyph.PLAY to R.string.vacation_manual,
    ).forEach { (glyph, text) ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // All three note icons use the same tint and size; only the glyph differs between
            // rows.
            AppIcon(glyph, null, Modifier.size(22.dp), purple)
            Text(stringResource(text), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
