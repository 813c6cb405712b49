/*
 * Shows a modal dialog that edits one detail of a task, chosen by the field string, and passes
 * save a TaskDetailsEdit that carries only that one value. Draft values start from the task and
 * are keyed on the task id and field. They therefore survive recreation and start over when either
 * key changes. The caller controls busy: while it is true the controls are locked. Through
 * requested, a save that finishes while the dialog is still open is treated as a failure. For any
 * field other than repeat, due, room, notes or title, the save action and the heading both use the
 * dirt value.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskDetailsEdit
import com.zaldero.app.domain.TidyRoom

import java.time.LocalDate

import kotlin.math.roundToInt

/**
 * field picks the value being edited, and dueDay, when not null, takes precedence over the task's
 * scheduled day as the starting date.
 */
@Composable
internal fun TaskDetailsEditor(
    field: String, task: Task, rooms: List<TidyRoom>, dueDay: Long?, busy: Boolean,
    close: () -> Unit, save: (TaskDetailsEdit) -> Unit
) {
    // The draft room can name a room that is no longer in rooms, and valid then keeps saving
    // disabled until a listed room is picked.
    var selectedRoomId by rememberSaveable(task.id, field) { mutableStateOf(task.room) }
    // once maps to segment index 0 below, and repeating maps to index 1.
    var once by rememberSaveable(task.id, field) { mutableStateOf(task.isOneTime) }
    var frequency by rememberSaveable(task.id, field) { mutableStateOf(task.frequency.toString()) }
    // A one-time task starts with days as its unit, so switching to repeating shows a usable unit.
    // While once holds, save sends frequency 1 with the unit once.
    var repeatUnit by rememberSaveable(task.id, field) { mutableStateOf(if (task.isOneTime) "days" else task.repeatUnit) }
    // Days are epoch-day counts. The fallback order is the passed dueDay, then the task's
    // scheduled day, then today.
    var day by rememberSaveable(task.id, field) { mutableLongStateOf(dueDay ?: task.scheduledDay ?: LocalDate.now().toEpochDay()) }
    // Dirt defaults to 50 when the task has none. It is kept as a float for the control and
    // rounded on save, so 49.5 is sent as 50.
    var dirt by rememberSaveable(task.id, field) { mutableFloatStateOf((task.initialDirt ?: 50).toFloat()) }
    var notes by rememberSaveable(task.id, field) { mutableStateOf(task.notes) }
    var title by rememberSaveable(task.id, field) { mutableStateOf(task.title) }
    // requested and failed use plain remember, unlike the drafts, so they reset if the dialog
    // leaves composition or is recreated.
    var requested by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // A requested save that ends while the editor is still shown is reported as failed.
    LaunchedEffect(busy) { if (!busy && requested) { failed = true; requested = false } }
    // The save button is enabled only when this holds, so the frequency parse inside save always
    // gets a number from 1 to 365. A room must still be in the list, a title must not be blank,
    // and every other field is always valid.
    val valid = when (field) {
        "room" -> rooms.any { it.id == selectedRoomId }
        "title" -> title.isNotBlank()
        "repeat" -> once || frequency.toIntOrNull()?.let { it in 1..365 } == true
        else -> true
    }
    // Back or outside taps are ignored while busy. Pressing save sets requested before calling
    // save and clears any earlier failure, so the effect above can report the result of this
    // attempt.
    AlertDialog(onDismissRequest = { if (!busy) close() },
        confirmButton = { AppButton(onClick = {
            requested = true; failed = false
            save(when (field) {
                "repeat" -> TaskDetailsEdit(frequency = if (once) 1 else frequency.toInt(), repeatUnit = if (once) "once" else repeatUnit)
                "due" -> TaskDetailsEdit(dueDay = day)
                "room" -> TaskDetailsEdit(room = selectedRoomId)
                "notes" -> TaskDetailsEdit(notes = notes.trim())
                "title" -> TaskDetailsEdit(title = title.trim())
                else -> TaskDetailsEdit(initialDirt = dirt.roundToInt())
            })
        }, enabled = valid && !busy) { Text(stringResource(R.string.action_save)) } },
        dismissButton = { AppTextButton(onClick = close, enabled = !busy) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(when (field) {
            "repeat" -> R.string.task_details_repeat; "due" -> R.string.task_details_due; "room" -> R.string.label_room; "notes" -> R.string.composer_notes_title; "title" -> R.string.task_details_field_title; else -> R.string.dirt_title
        })) },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // Only the control for the current field is shown. The field strings here must
                // match those used in valid and save, or the shown control and the saved value
                // drift apart.
                when (field) {
                    "repeat" -> {
                        // Segment order matters, because the selected index is derived from once.
                        val repeatOptions = listOf(stringResource(R.string.task_one_time), stringResource(R.string.task_repeating))
                        AppSegments(options = repeatOptions, selected = if (once) 0 else 1,
                            enabled = !busy, onSelect = { once = it == 0 })
                        // The picker shows only for repeating tasks. Its edits are ignored while
                        // busy, which matches the disabled segments.
                        if (!once) RepeatPicker(frequency, repeatUnit, { if (!busy) frequency = it }, { if (!busy) repeatUnit = it })
                    }
                    "due" -> PlannedDateButton(day, true, 0L, onPick = { if (!busy) day = it })
                    "dirt" -> TaskDirtControl(dirt, update = { if (!busy) dirt = it })
                    "room" -> rooms.forEach { room ->
                        AppSecondaryButton(onClick = { selectedRoomId = room.id }, Modifier.fillMaxWidth(),
                            enabled = !busy) {
                            // The check mark follows the draft selection, not the room stored on
                            // the task.
                            Text(roomName(room), Modifier.weight(1f)); if (selectedRoomId == room.id) AppIcon(AppGlyph.CHECK, null, Modifier.size(20.dp), purple)
                        }
                    }
                    // A title keeps no control characters and at most 90 characters.
                    "title" -> OutlinedTextField(value = title, onValueChange = { title = it.filterNot(Char::isISOControl).take(90) }, modifier = Modifier.fillMaxWidth(), enabled = !busy,
                        singleLine = true, label = { Text(stringResource(R.string.task_details_field_title)) })
                    // Control characters are dropped except line breaks and tabs.
                    "notes" -> OutlinedTextField(value = notes, onValueChange = { notes = it.filter { char -> !char.isISOControl() || char in "\n\r\t" }.take(2000) }, modifier = Modifier.fillMaxWidth(), enabled = !busy,
                        label = { Text(stringResource(R.string.composer_notes_title)) }, maxLines = 6, minLines = 3)
                }
                // The error stays visible until the next press of save clears it.
                if (failed) Text(stringResource(R.string.label_could_not_save_that_change_please_try_again), color = MaterialTheme.colorScheme.error)
            }
        })
}
