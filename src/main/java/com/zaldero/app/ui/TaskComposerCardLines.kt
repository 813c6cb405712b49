package com.zaldero.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.domain.TidyRoom

/**
 * Each row only sets its picker flag to true. Closing the picker and applying the choice are left
 * to the caller.
 */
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
            TaskComposerLine(
                label = stringResource(R.string.label_room),
                value = room?.let { roomName(it) } ?: stringResource(R.string.composer_choose_room),
                enabled = enabled,
                onClick = remember(roomPicker) { { roomPicker.value = true } },
            )
            ComposerDivider()
            // A missing frequency shows as 1, and others are clamped to 1..365, so 0 shows as 1
            // and 400 as 365. The once flag overrides the unit.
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
            // The stored value is shown unclamped, so 40 reads "40%".
            TaskComposerLine(
                label = stringResource(R.string.dirt_title),
                value = "${dirt.intValue}%",
                enabled = enabled,
                onClick = remember(dirtPicker) { { dirtPicker.value = true } },
            )
}
