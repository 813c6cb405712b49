/*
 * Provides Compose controls for task and backup settings: a previous-step picker, an automatic
 * backup card, a planned-date button, and two small helpers. Each composable keeps its dialog
 * flags in remember state, so they survive recomposition but not a configuration change. Choices
 * reach the caller only through the lambdas passed in, and closing a dialog only flips local
 * state. In the backup card, a restore takes two steps: choosing a copy from a list dialog, then
 * accepting a confirmation dialog.
 */
package com.zaldero.app.ui
import androidx.compose.runtime.MutableState

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.padding
import com.zaldero.app.R
import com.zaldero.app.data.BackupState
import com.zaldero.app.data.SavedBackup
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import java.text.DateFormat
import java.util.Date

/**
 * Shows the currently linked task, or linked_none, on a full-width button that opens a scrollable
 * list. Tapping a row passes that task's id to select, or null for the none row, and closes the
 * dialog.
 */
@Composable
fun PreviousStepPicker(
    tasks: List<Task>,
    rooms: List<TidyRoom>,
    selected: String?,
    enabled: Boolean,
    select: (String?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    AppSecondaryButton({ open = true }, Modifier.fillMaxWidth(), enabled) {
        Column {
            Text(
                stringResource(R.string.linked_previous),
                fontWeight = FontWeight.SemiBold,
            )
            // Falls back to linked_none both when selected is null and when no task in tasks has
            // that id.
            Text(
                tasks.firstOrNull { it.id == selected }
                    ?.let { task -> taskTitle(task.id, task.title, task.custom) }
                    ?: stringResource(R.string.linked_none),
            )
        }
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { AppTextButton({ open = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.linked_previous)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // This unkeyed row clears the link by passing null, and it always sits above
                    // the task rows.
                    item {
                        TextButton(
                            {
                                select(null)
                                open = false
                            },
                            Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                stringResource(R.string.linked_none),
                                Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Start,
                            )
                        }
                    }
                    // Rows are keyed by task id so they keep their identity when tasks changes;
                    // LazyColumn requires these keys to be unique.
                    items(tasks.size, key = { tasks[it].id }) { index ->
                        val task = tasks[index]
                        TextButton(
                            {
                                // select runs before open is cleared, so the caller gets the id in
                                // the same click that closes the dialog.
                                select(task.id)
                                open = false
                            },
                            Modifier.fillMaxWidth(),
                        ) {
                            // Adds the room name so that tasks with the same title in different
                            // rooms can be told apart.
                            Text(
                                linkedTaskOption(rooms, task.room, taskTitle(task.id, task.title, task.custom)),
                                Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Start,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows backup status and buttons in a card, and manages two dialogs: a list of saved copies and a
 * confirmation for the chosen one. listOpen and selected are kept separate, so the list closes
 * before the confirmation opens.
 */
@Composable
fun AutomaticBackupSettings(
    state: BackupState,
    enabled: Boolean,
    chooseFolder: () -> Unit,
    disconnect: () -> Unit,
    save: () -> Unit,
    restore: (String) -> Unit,
) {
    var listOpen by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<SavedBackup?>(null) }
    // Built again on each recomposition, using the default locale with medium date and time
    // styles.
    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
    TidyCard {
        Text(stringResource(R.string.backup_automatic), fontWeight = FontWeight.SemiBold)
        Caption(stringResource(R.string.backup_description))
        // Shows the time of the first entry in copies, which the code treats as the newest. With
        // no copies nothing is shown here, and the backup_empty caption below appears instead.
        state.copies.firstOrNull()?.let { newest -> Caption(dateFormat.format(Date(newest.at))) }
        if (state.copies.isEmpty()) Caption(stringResource(R.string.backup_empty))
        if (state.externalFolder) Caption(stringResource(R.string.backup_external))
        if (state.error) {
            Text(
                stringResource(R.string.backup_error),
                color = MaterialTheme.colorScheme.error,
            )
        }
        AppSecondaryButton(save, enabled = enabled) {
            Text(stringResource(R.string.backup_now))
        }
        AppSecondaryButton(chooseFolder, enabled = enabled) {
            Text(stringResource(R.string.backup_choose_folder))
        }
        if (state.externalFolder) {
            AppTextButton(disconnect, enabled = enabled) {
                Text(stringResource(R.string.backup_disconnect))
            }
        }
        // Restore is enabled only when there is at least one copy to choose from.
        AppButton({ listOpen = true }, enabled = enabled && state.copies.isNotEmpty()) {
            Text(stringResource(R.string.backup_restore))
        }
    }
    if (listOpen) {
        AlertDialog(
            onDismissRequest = { listOpen = false },
            confirmButton = { AppTextButton({ listOpen = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.backup_automatic)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keys are the copies' names, so two copies with the same name would break the
                    // list.
                    items(state.copies.size, key = { state.copies[it].name }) { index ->
                        val backup = state.copies[index]
                        TextButton(
                            {
                                // Clearing listOpen and setting selected in the same click
                                // replaces the list with the confirmation dialog.
                                listOpen = false
                                selected = backup
                            },
                            Modifier.fillMaxWidth(),
                        ) { Text(dateFormat.format(Date(backup.at)), Modifier.fillMaxWidth()) }
                    }
                }
            },
        )
    }
    // The confirmation appears whenever selected is non-null, whether or not the list is open.
    selected?.let { backup ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                AppTextButton(
                    {
                        // selected is cleared before restore is called, so the dialog closes on
                        // the next recomposition whatever restore does. The confirm button also
                        // follows enabled, while cancel always works.
                        selected = null
                        restore(backup.name)
                    },
                    enabled = enabled,
                ) { Text(stringResource(R.string.backup_restore)) }
            },
            dismissButton = {
                AppTextButton({ selected = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(dateFormat.format(Date(backup.at))) },
            text = { Text(stringResource(R.string.backup_restore_confirm)) },
        )
    }
}

/**
 * Shows day (an epoch day) and opens a date picker; days before minDay cannot be picked. The picked
 * date is read at UTC, as the picker reports it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlannedDateButton(day: Long, enabled: Boolean, minDay: Long, onPick: (Long) -> Unit) {
    var open by remember { mutableStateOf(false) }
    AppSecondaryButton({ open = true }, Modifier.fillMaxWidth(), enabled) {
        AppIcon(AppGlyph.CALENDAR, null)
        Text(formatPlannedDate(day), Modifier.weight(1f).padding(start = 8.dp))
    }
    if (open) {
        // The picker state lives only while open is true, so each opening starts fresh at the
        // current day. The day is converted to UTC midnight in millis; for example, day 19000
        // gives 1,641,600,000,000.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = day * 86_400_000L,
            selectableDates = object : SelectableDates {
                // Integer division maps any millis within a UTC day to that day's number, so
                // minDay itself can be picked and earlier days cannot.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis / 86_400_000L >= minDay
            },
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                AppTextButton({
                    // A null selection is ignored, but the button is disabled in that case anyway;
                    // a picked millis value is divided back to an epoch day.
                    picker.selectedDateMillis?.let { onPick(it / 86_400_000L) }
                    open = false
                }, enabled = picker.selectedDateMillis != null) { Text(stringResource(R.string.label_ok)) }
            },
            dismissButton = { AppTextButton({ open = false }) { Text(stringResource(R.string.cancel)) } },
        ) { DatePicker(picker) }
    }
}

/** A task offered as previous step, with its room so equal titles can be told apart. */
@Composable
fun linkedTaskOption(rooms: List<TidyRoom>, room: String, title: String): String =
    rooms.firstOrNull { it.id == room }?.let { "$title · ${roomName(it)}" } ?: title

/** Opens the template picker; the room chosen there is kept in templateRoomId. */
fun chooseTemplate(templateRoomId: MutableState<String?>, templatePicker: MutableState<Boolean>) {
    templatePicker.value = true
}
