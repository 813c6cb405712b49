/*
 * Draws the task composer's four tappable summary rows for room, repeat, due date and dirt level,
 * with a faint divider between rows. Each row shows a label and the current value taken from the
 * passed states. Tapping a row does nothing except set that row's picker flag to true. Whatever
 * reads those flags and writes back the room, unit, day and dirt values lives outside these
 * functions. Values are re-read on every recomposition, so changing once, unit, day or dirt
 * redraws the matching row.
 */
package com.zaldero.app.ui
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.domain.TidyRoom

@Composable
internal fun ColumnScope.TaskComposerCardLines(
    room: TidyRoom?,
    enabled: Boolean,
    roomPicker: MutableState<Boolean>,
    frequencyNumber: Int?,
    repeatPicker: MutableState<Boolean>,
    datePicker: MutableState<Boolean>,
    dirtPicker: MutableState<Boolean>,
    once: MutableState<Boolean>,
    unit: MutableState<String>,
    day: MutableLongState,
    dirt: MutableIntState,
) {
            // With no room, the row shows the "choose room" string instead of a name.
            // remember(roomPicker) keeps one click lambda for as long as the same state object is
            // passed.
            TaskComposerLine(
                label = stringResource(R.string.label_room),
                value = room?.let { roomName(it) } ?: stringResource(R.string.composer_choose_room),
                enabled = enabled,
                onClick = remember(roomPicker) { { roomPicker.value = true } },
            )
            ComposerDivider()
            // The count is clamped before display: null or 0 gives 1, and 500 gives 365. When once
            // is true, the literal "once" replaces the unit, so the stored unit is left untouched
            // for when repeating is switched back on.
            TaskComposerLine(
                label = stringResource(R.string.task_details_repeat),
                value = repeatText(frequencyNumber?.coerceIn(1, 365) ?: 1, if (once.value) "once" else unit.value),
                enabled = enabled,
                onClick = remember(repeatPicker) { { repeatPicker.value = true } },
            )
            ComposerDivider()
            TaskComposerLine(
                label = stringResource(R.string.task_details_due),
                value = formatPlannedDate(day.longValue),
                enabled = enabled,
                onClick = remember(datePicker) { { datePicker.value = true } },
            )
            ComposerDivider()
            // The dirt value is shown as is, with no clamping, so 40 becomes "40%".
            TaskComposerLine(
                label = stringResource(R.string.dirt_title),
                value = "${dirt.intValue}%",
                enabled = enabled,
                onClick = remember(dirtPicker) { { dirtPicker.value = true } },
            )
}

/** One tappable composer row: the label at the start, the current value at the end. */
@Composable
internal fun TaskComposerLine(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole 14 dp band is tappable. When enabled is false
    // the row still draws but ignores taps.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weighted label gets whatever width the value and chevron leave over, which pushes
        // them to the end edge. A long value is capped at two lines with an ellipsis.
        Text(label, Modifier.weight(1f), color = muted)
        Text(value, color = purple, textAlign = TextAlign.End, maxLines = 2, overflow = TextOverflow.Ellipsis)
        AppIcon(AppGlyph.RIGHT, null, Modifier.size(16.dp), purple)
    }
}

@Composable
internal fun ComposerDivider() {
    // Drawn in the theme's outlineVariant at half alpha, so it stays fainter than a full outline.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f))
}
