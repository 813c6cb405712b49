/*
 * Renders the body of one reminder slot's settings card: a titled on/off switch, a tappable clock
 * and, when expanded, hour and minute wheels. Every change goes through save with the slot and a
 * full enabled/hour/minute set, so the fields that don't change are copied from the current
 * reminder. The caller owns the expanded slot in a MutableState that holds one slot or null, so
 * cards sharing it show at most one set of wheels. The enabled flag turns off the switch, the
 * clock button and both wheels together.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.DailyReminder
import com.zaldero.app.domain.ReminderSlot

@Composable
internal fun ColumnScope.ReminderSettingsCardContent(
    expandedState: MutableState<ReminderSlot?>,
    slot: ReminderSlot,
    enabled: Boolean,
    title: String,
    reminder: DailyReminder,
    save: (ReminderSlot, Boolean, Int, Int) -> Unit,
    allowed: Boolean,
    request: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the title take the spare width, which pushes the switch to the row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Toggling saves the new value with the existing time, and only then calls request if the
        // switch was turned on while allowed is false.
        Switch(reminder.enabled, { checked ->
            save(slot, checked, reminder.hour, reminder.minute)
            if (checked && !allowed) request()
        }, Modifier.semantics { contentDescription = title }, enabled = enabled)
    }
    // Tapping the time opens or closes the hour/minute wheels for this slot.
    AppTextButton({ expandedState.value = if (expandedState.value == slot) null else slot }, enabled = enabled) {
        Text(
            stringResource(R.string.reminder_clock, reminder.hour, reminder.minute),
            color = purple,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.width(10.dp))
        // The arrow is rotated to -90° while this slot's wheels are open and to 90° otherwise.
        AppIcon(AppGlyph.RIGHT, null, Modifier.size(18.dp).rotate(if (expandedState.value == slot) -90f else 90f), purple)
    }
    if (expandedState.value == slot) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each wheel writes back only its own field: picking hour 7 while the reminder is
            // 21:30 saves (slot, enabled, 7, 30).
            ReminderWheel(
                value = reminder.hour,
                count = 24,
                label = stringResource(R.string.reminder_hours),
                enabled = enabled,
                modifier = Modifier.weight(1f),
                select = { save(slot, reminder.enabled, it, reminder.minute) },
            )
            Text(":", color = purple, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            ReminderWheel(
                value = reminder.minute,
                count = 60,
                label = stringResource(R.string.reminder_minutes),
                enabled = enabled,
                modifier = Modifier.weight(1f),
                select = { save(slot, reminder.enabled, reminder.hour, it) },
            )
        }
    }
}
