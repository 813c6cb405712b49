/*
 * Draws a full-screen task editor: a header with a cancel button, an optional progress bar, and a
 * scrolling form of cards for name, notes, room, repeat unit and start date. Text fields write
 * straight into the MutableState holders passed in, so the caller owns the form state and reads it
 * back from those holders. The room, repeat and date fields cannot be typed into. Tapping one sets
 * roomPicker, repeatPicker or datePicker to true and leaves any choosing to whoever observes those
 * flags. The date is shown from day as an epoch-day count, the same unit DatePickerConfirmButton
 * writes.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Plain vals such as busy, enabled, room and rooms are fixed for one instance, so they change on
 * screen only through a new instance. The MutableState fields are read inside invoke, so edits to
 * them recompose the form in place.
 */
private class TaskComposerContent(
    val busy: Boolean,
    val close: () -> Unit,
    val enabled: Boolean,
    val name: MutableState<String>,
    val notes: MutableState<String>,
    val roomId: MutableState<String>,
    val frequencyNumber: Int?,
    val once: MutableState<Boolean>,
    val unit: MutableState<String>,
    val day: MutableLongState,
    val dirt: MutableIntState,
    val base: Task?,
    val minutes: MutableIntState,
    val effort: MutableIntState,
    val rooms: List<TidyRoom>,
    val save:(Task)->Unit,
    val valid: Boolean,
    val requested: MutableState<Boolean>,
    val failed: MutableState<Boolean>,
    val addRoom: ((String, (String) -> Unit) -> Unit)?,
    val templateRoomId: MutableState<String>,
    val templatePicker: MutableState<Boolean>,
    val room: TidyRoom?,
    val roomPicker: MutableState<Boolean>,
    val repeatPicker: MutableState<Boolean>,
    val datePicker: MutableState<Boolean>,
    val dirtPicker: MutableState<Boolean>
): (@Composable () -> Unit) {
@Composable override fun invoke() {
        // safeDrawingPadding keeps the form clear of system bars and cutouts. imePadding lifts it
        // above the soft keyboard.
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppHeaderRow(
                modifier = Modifier.padding(start = appPageInset, end = appPageInset, top = appPageInset)
            ) {
                // Cancel shares the enabled flag with the editable fields, so the header button
                // and the inputs lock and unlock together.
                AppTextButton(onClick = close, enabled = enabled) { Text(stringResource(R.string.label_cancel)) }
            }
            // The bar is laid out between the header and the form only while busy. It pushes the
            // form down rather than covering it.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives this column all the height left after the header and bar, and
            // verticalScroll scrolls within that height. rememberScrollState keeps the scroll
            // position across recompositions.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                TidyCard {
                    // Each keystroke goes into name, and the field shows name.value back, so the
                    // caller's state is the only copy of the text.
                    AppTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text(stringResource(R.string.label_task_2)) },
                        enabled = enabled
                    )
                    // Notes start at two visible lines and grow to four, after which the text
                    // scrolls inside the field.
                    AppTextField(
                        value = notes.value,
                        onValueChange = { notes.value = it },
                        label = { Text(stringResource(R.string.label_notes_2)) },
                        enabled = enabled,
                        singleLine = false,
                        minLines = 2,
                        maxLines = 4
                    )
                }
                TidyCard{
                    // This field only displays the room. When room is null, both the value and the
                    // placeholder fall back to the choose-a-room prompt. Both the trailing button
                    // and a tap on the field set roomPicker to true.
                    AppTextField(
                        value = room?.name ?: stringResource(R.string.composer_choose_a_room_2),
                        onValueChange = { },
                        label = { Text(stringResource(R.string.composer_room)) },
                        enabled = false,
                        readOnly = true,
                        placeholder = { Text(room?.name ?: stringResource(R.string.composer_choose_a_room_2)) },
                        leadingIcon = { AppIcon(AppGlyph.HOME, null, tint = MaterialTheme.colorScheme.primary) },
                        trailingIcon = { AppFilledIconButton( icon = Icons.Outlined.UnfoldMore, onClick = { roomPicker.value = true } ) },
                        modifier = Modifier.clickable { roomPicker.value = true }
                    )
                    // Flipping once adds or removes the repeat unit field below on the next
                    // recomposition.
                    AppSwitch(
                        title =  stringResource(R.string.composer_do_this_once),
                        description =  stringResource(R.string.composer_runs_one_time_and_leaves_room_management_automatically),
                        checked = once.value,
                        enabled = enabled,
                        onCheckedChange = { once.value = it }
                    )
                    // The unit field exists only for repeating tasks. Hiding it does not reset
                    // unit, so its last value comes back if once is switched off again.
                    if (!once.value) {
                        // The field is disabled, so unit changes only through whatever reacts to
                        // repeatPicker. The field and its trailing button both set that flag.
                        AppTextField(
                            value = unit.value,
                            onValueChange = { unit.value = it },
                            label = { Text(stringResource(R.string.composer_frequency_unit)) },
                            enabled = false,
                            placeholder = {
                                Text(when (unit.value) {
                                    // The unit is stored as one of these four names. Any string
                                    // that is not one of these four names falls through to the
                                    // else label.
                                    "DAILY" -> stringResource(R.string.composer_repeat_daily)
                                    "WEEKLY" -> stringResource(R.string.composer_repeat_weekly)
                                    "MONTHLY" -> stringResource(R.string.composer_repeat_monthly)
                                    "YEARLY" -> stringResource(R.string.composer_repeat_yearly)

                                    else -> stringResource(R.string.composer_repeat_now)
                                }) },
                            singleLine = true,
                            trailingIcon = { AppFilledIconButton( icon = Icons.Outlined.UnfoldMore, onClick = { repeatPicker.value = true } ) },
                            modifier = Modifier.clickable { repeatPicker.value = true }
                        )
                    }
                    // Multiplying day by 86_400 gives seconds since 1970-01-01, and reading them
                    // back in UTC stops a local offset from shifting the date. For example, day
                    // 19_000 gives 1_641_600_000 s, which is 2022-01-08 and shows as Jan 8, 2022
                    // in a US English locale.
                    AppTextField(
                        value = Instant.ofEpochSecond(day.longValue * 86_400).atOffset(ZoneOffset.UTC).toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)),
                        onValueChange = { },
                        label = { Text(stringResource(R.string.composer_starting_date)) },
                        supportingText = { Text(stringResource(R.string.composer_when_this_task_first_applies)) },
                        enabled = false,
                        readOnly = true,
                        leadingIcon = { AppIcon(AppGlyph.CALENDAR, null, tint = MaterialTheme.colorScheme.primary) },
                        modifier = Modifier.clickable { datePicker.value = true }
                    )
                }
                // The hint appears only when there are no rooms and no addRoom callback, the one
                // case where nothing on this screen can supply a room.
                if (rooms.isEmpty() && addRoom == null) Caption(text =  stringResource(R.string.composer_no_room))
                // This view never resets failed, so the error stays visible until its owner clears
                // the flag.
                if (failed.value) Text(stringResource(R.string.label_could_not_save_that_change_please_try_again), color = MaterialTheme.colorScheme.error)
            }
        }
}
}
