/*
 * Builds a full-screen form for composing one custom task and adding it. Field values live in
 * saveable states in TaskComposerScreen. The header, cards, delay field and the room, repeat, date
 * and dirt dialogs all read and write those same states, and boolean picker flags decide which
 * dialog is on screen. Each recomposition derives frequency, delay, validity and a base Task from
 * the states. Save merges the base with a TaskFormData through applyTaskForm and hands the result
 * to the view model, while the requested and failed flags turn a save that returns without closing
 * into an error line.
 */
package com.zaldero.app.ui
import kotlin.math.roundToInt
import java.util.UUID
import com.zaldero.app.UiState
import com.zaldero.app.TidyViewModel
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskFormData
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.applyTaskForm

/**
 * Header row content as a composable RowScope lambda. Plain values such as frequencyNumber, base
 * and valid are captured at each recomposition, while the MutableState fields are read only when
 * Save is tapped.
 */
internal class TaskComposerHeaderContent(
    private val close: () -> Unit,
    private val enabled: Boolean,
    private val name: MutableState<String>,
    private val notes: MutableState<String>,
    private val roomId: MutableState<String?>,
    private val frequencyNumber: Int?,
    private val once: MutableState<Boolean>,
    private val unit: MutableState<String>,
    private val day: MutableLongState,
    private val dirt: MutableIntState,
    private val base: Task,
    private val minutes: MutableIntState,
    private val effort: MutableIntState,
    private val rooms: List<TidyRoom>,
    private val save: (Task) -> Unit,
    private val valid: Boolean,
    private val requested: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(headerRow: RowScope) {
                // The back and Save boxes share a fixed 96 dp width, so the weighted title between
                // them stays centred in the row.
                Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterStart) { AppBackButton(close, enabled = enabled) }
                Text(
                    stringResource(R.string.composer_title),
                    modifier = with(headerRow) { Modifier.weight(1f) },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 26.sp,
                    maxLines = 2,
                )
                Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterEnd) {
                    // Save is enabled only while valid, which requires a listed room whose id
                    // equals roomId, and requireNotNull relies on that. With once on, the unit
                    // becomes "once" and a non-numeric count falls back to 1. Requested is set and
                    // failed cleared before save, so the busy watcher in TaskComposerScreen can
                    // tell this attempt from earlier ones.
                    AppTextButton(
                        onClick = {
                            val form = TaskFormData(name.value, notes.value, requireNotNull(roomId.value), frequencyNumber ?: 1, if (once.value) "once" else unit.value, day.longValue, dirt.intValue)
                            val task = applyTaskForm(base.copy(minutes = minutes.intValue, effort = effort.intValue), form, rooms)
                            requested.value = true
                            failed.value = false
                            save(task)
                        },
                        enabled = valid && enabled,
                        content = { Text(stringResource(R.string.composer_save_button)) },
                    )
                }
    }
}

/**
 * The task composer: name and notes, room, repeat, start day, dirt and an optional previous step,
 * each chosen in its own picker. Saving adds the built task and closes; a save that ends with the
 * composer still open is shown as failed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TaskComposerScreen(
    state: UiState,
    busy: Boolean,
    initialRoomId: String?,
    initialDay: Long,
    viewModel: TidyViewModel,
    close: () -> Unit,
) {
    // The id is drawn once and kept across recreation, so every save attempt from this composer
    // uses the same custom-prefixed id.
    val id = rememberSaveable { "custom-${UUID.randomUUID()}" }
    val name = rememberSaveable { mutableStateOf("") }
    val notes = rememberSaveable { mutableStateOf("") }
    val roomId = rememberSaveable { mutableStateOf(initialRoomId) }
    // Count and delay are kept as text so their fields can hold empty or partial input; they are
    // parsed further down.
    val count = rememberSaveable { mutableStateOf("1") }
    val once = rememberSaveable { mutableStateOf(false) }
    val unit = rememberSaveable { mutableStateOf("days") }
    val day = rememberSaveable { mutableLongStateOf(initialDay) }
    val dirt = rememberSaveable { mutableIntStateOf(0) }
    val minutes = rememberSaveable { mutableIntStateOf(5) }
    val effort = rememberSaveable { mutableIntStateOf(1) }
    val afterTaskId = rememberSaveable { mutableStateOf<String?>(null) }
    val delay = rememberSaveable { mutableStateOf("0") }
    val templateRoomId = rememberSaveable { mutableStateOf<String?>(null) }
    val templatePicker = rememberSaveable { mutableStateOf(false) }
    val roomPicker = rememberSaveable { mutableStateOf(false) }
    val repeatPicker = rememberSaveable { mutableStateOf(false) }
    val datePicker = rememberSaveable { mutableStateOf(false) }
    val dirtPicker = rememberSaveable { mutableStateOf(false) }
    // Unlike the form fields, these two use remember, so a pending save and its error are not
    // restored when the screen is recreated.
    val requested = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Keyed on busy, this effect reruns on every busy change. When busy drops to false while
    // requested is still set, the save has come back with this screen still composed, so it is
    // marked failed and requested is cleared.
    LaunchedEffect(busy) { if (!busy && requested.value) { failed.value = true; requested.value = false } }
    // Room is null when roomId is null or names a room no longer in state.rooms, and that keeps
    // Save off.
    val room = state.rooms.firstOrNull { it.id == roomId.value }
    val frequencyNumber = count.value.toIntOrNull()
    val delayDays = delay.value.toIntOrNull()
    // A null count is never in 1..365, so "" or "abc" fails unless once is on. For example, count
    // "0" with once off leaves Save disabled, while with once on the count is ignored. The delay
    // is checked only when a previous step is set.
    val valid = name.value.isNotBlank() && room != null &&
        (once.value || frequencyNumber in 1..365) && (afterTaskId.value == null || delayDays in 0..365)
    // The base carries what the form does not: the id, duration, effort and previous step. Its
    // room and title are placeholders that the form replaces; an out-of-range delay is clamped
    // here only so the draft stays a valid Task, while valid keeps Save off.
    val base = Task(id, room?.id ?: "room", "task", minutes.intValue, effort.intValue, 1, true, afterTaskId.value, if (afterTaskId.value == null) 0 else delayDays?.coerceIn(0, 365) ?: 0)
    // While busy, input is disabled and back or outside dismissal does nothing.
    val enabled = !busy
    AppFullscreenDialog(onDismissRequest = { if (enabled) close() }) {
        // The template picker takes over the whole dialog, and the return below skips the form
        // until it closes. Choosing a template fills the name, minutes, effort and a day-based
        // repeat from it, and moves the composer to the room whose templates were browsed.
        if (templatePicker.value) {
            // Back leaves a room's templates for the room list first, then the picker.
            ComposerTemplatePickerContent(
                back = { if (templateRoomId.value != null) templateRoomId.value = null else templatePicker.value = false },
                room = state.rooms.firstOrNull { it.id == templateRoomId.value },
                addRoom = viewModel::addRoom,
                rooms = state.rooms,
                selectRoom = { templateRoomId.value = it },
                enabled = enabled,
                choose = { template, title ->
                    name.value = title
                    minutes.intValue = template.minutes
                    effort.intValue = template.effort
                    count.value = template.frequency.toString()
                    unit.value = "days"
                    once.value = false
                    roomId.value = templateRoomId.value
                    templatePicker.value = false
                },
            )()
            return@AppFullscreenDialog
        }
        Column(Modifier.fillMaxSize().homelyBackdrop().safeDrawingPadding().imePadding()) {
            AppHeaderRow(Modifier.padding(start = appPageInset, top = appPageInset, end = appPageInset)) {
                // The trailing (this) passes the header row's RowScope so the title can take the
                // remaining weight. Close is passed to addSelectedTasks together with the single
                // built task.
                TaskComposerHeaderContent(
                    close, enabled, name, notes, roomId, frequencyNumber, once, unit, day, dirt, base, minutes, effort,
                    state.rooms, { task -> viewModel.addSelectedTasks(listOf(task), false, close) }, valid, requested, failed,
                )(this)
            }
            // A progress bar under the header shows only while busy.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                TidyCard { TaskComposerCardNotesField(notes, enabled, templateRoomId, templatePicker, name) }
                TidyCard {
                    TaskComposerCardLines(room, enabled, roomPicker, frequencyNumber, repeatPicker, datePicker, dirtPicker, once, unit, day, dirt)
                }
                PreviousStepPicker(state.tasks, state.rooms, afterTaskId.value, enabled) { afterTaskId.value = it }
                if (afterTaskId.value != null) {
                    // Input keeps only digits, at most three of them, so the text runs from empty
                    // to 999. Empty text or anything over 365, such as 400, is flagged here and
                    // keeps Save off.
                    AppTextField(
                        delay.value,
                        { delay.value = it.filter(Char::isDigit).take(3) },
                        Modifier.fillMaxWidth(),
                        enabled = enabled,
                        singleLine = true,
                        label = { Text(stringResource(R.string.linked_delay)) },
                        isError = delayDays !in 0..365,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                // Without any room the form can never be valid, so this caption explains why Save
                // stays off.
                if (state.rooms.isEmpty()) Caption(stringResource(R.string.composer_no_room))
                if (failed.value) Text(stringResource(R.string.label_could_not_save_that_change_please_try_again), color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // These dialogs sit outside AppFullscreenDialog and open on top of it while their flag is set.
    // Cancel only clears the flag and leaves roomId as it was.
    if (roomPicker.value) {
        AlertDialog(
            onDismissRequest = { roomPicker.value = false },
            confirmButton = { AppTextButton({ roomPicker.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.composer_choose_room)) },
            text = { RoomButtonsColumn(state.rooms, viewModel::addRoom, roomId, roomPicker, enabled) },
        )
    }
    if (repeatPicker.value) {
        AlertDialog(
            onDismissRequest = { repeatPicker.value = false },
            confirmButton = { AppTextButton({ repeatPicker.value = false }) { Text(stringResource(R.string.label_ok)) } },
            title = { Text(stringResource(R.string.task_details_repeat)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    AppSwitch(
                        title = stringResource(R.string.composer_do_this_once),
                        description = stringResource(R.string.composer_runs_one_time_and_leaves_room_management_automatically),
                        checked = once.value,
                        enabled = enabled,
                        onCheckedChange = { once.value = it },
                    )
                    // Count and unit are written as they change, so OK only closes the dialog.
                    // Turning once on hides these fields but keeps their values for when it is
                    // turned off.
                    if (!once.value) RepeatPicker(count.value, unit.value, { count.value = it }, { unit.value = it })
                }
            },
        )
    }
    if (datePicker.value) {
        // Multiplying by 86,400,000 ms per day treats day as whole days since the epoch, giving
        // that day's UTC midnight; day 2, for example, gives 172,800,000. The state is created
        // each time the dialog opens, so it starts from the current day.
        val picker = rememberDatePickerState(initialSelectedDateMillis = day.longValue * 86_400_000L)
        DatePickerDialog(
            onDismissRequest = { datePicker.value = false },
            confirmButton = { DatePickerConfirmButton(picker, day, datePicker)() },
            dismissButton = { DatePickerCloseButton(datePicker)() },
        ) { DatePicker(picker) }
    }
    if (dirtPicker.value) {
        // The dirt control works on a Float, and its value is rounded to the nearest Int before it
        // is stored, so 2.6 becomes 3.
        AlertDialog(
            onDismissRequest = { dirtPicker.value = false },
            confirmButton = { AppTextButton({ dirtPicker.value = false }) { Text(stringResource(R.string.label_ok)) } },
            text = { TaskDirtControl(dirt.intValue.toFloat()) { dirt.intValue = it.roundToInt() } },
        )
    }
}
