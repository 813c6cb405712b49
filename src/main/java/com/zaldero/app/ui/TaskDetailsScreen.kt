/*
 * Shows a full-screen dialog with a task's details, where tapping the title, room, repeat or due
 * row opens an editor, and the bottom buttons cancel or complete the task. TaskDetailsScreen keeps
 * two pieces of local state: whether the overflow menu is open, and which field key is being
 * edited. Setting the key from a TaskDetailLine tap shows TaskDetailsEditor, and its change goes
 * to the caller's edit callback along with a lambda that clears the key. The caller owns the busy
 * and completed flags, and once completed becomes true the screen closes itself after an optional
 * animation delay. TaskDetailLine switches between a side-by-side row and a stacked layout based
 * on available width and font scale.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition
import com.zaldero.app.domain.TaskDetailsEdit
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win

import java.text.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date

import kotlinx.coroutines.delay

/**
 * Stateless apart from the menu and editor flags: the task data and the busy, completed and
 * available flags come from the caller. Every row and action button is disabled while busy or
 * after completion. A non-null unavailableReason also blocks completion.
 */
@Composable
fun TaskDetailsScreen(
    task: Task,
    title: String,
    room: TidyRoom?,
    condition: TaskCondition,
    lastCompletion: Win?,
    linkedTitle: String?,
    available: Boolean,
    busy: Boolean,
    completed: Boolean,
    animations: Boolean,
    rooms: List<TidyRoom>,
    edit: (TaskDetailsEdit, () -> Unit) -> Unit,
    unavailableReason: String? = null,
    close: () -> Unit,
    complete: () -> Unit,
    delete: () -> Unit,
) {
    // Keyed on task.id, so showing a different task resets the menu to closed. Plain remember
    // means an open menu is not restored after a configuration change.
    var menu by remember(task.id) { mutableStateOf(false) }
    // Holds "title", "room", "repeat", "due" or null. rememberSaveable keeps an open editor across
    // rotation, and the task.id key drops it when the task changes.
    var editing by rememberSaveable(task.id) { mutableStateOf<String?>(null) }
    // True only for a one-time task that already has a completion record. It switches the complete
    // label, tints the menu icon gold and adds the done content description.
    val doneOneTime = task.isOneTime && lastCompletion != null
    val locale = LocalConfiguration.current.locales[0]
    // Picks the first available source: dueAt is read as epoch milliseconds and shows date plus
    // time, otherwise dueDay is read as epoch days and shows the date only, otherwise the no-date
    // text. For example, dueAt null and dueDay 0 formats 1970-01-01 in the device locale.
    val due = condition.dueAt?.let {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(it))
    } ?: condition.dueDay?.let {
        LocalDate.ofEpochDay(it).format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale)
        )
    } ?: stringResource(R.string.room_task_no_date)

    // Close the screen once the task is completed, after the completion animation if enabled.
    LaunchedEffect(completed) {
        if (completed) {
            // The 550 ms wait lets the completion animation play before closing. If completed goes
            // back to false during the wait, the keyed effect is cancelled and close is not
            // called.
            delay(if (animations) 550L else 0L)
            close()
        }
    }

    // Dismissing the dialog by back gesture or outside tap runs the same close as the Cancel
    // button.
    AppFullscreenDialog(onDismissRequest = close) {
        Surface(modifier = Modifier.fillMaxSize(), color = background) { Column(
            modifier = Modifier.fillMaxSize().imePadding(),
        ) {
            // Resolved here because stringResource is composable and cannot be called inside the
            // semantics blocks that use it below.
            val doneDescription = stringResource(R.string.task_done_cd)
            AppTopBar(
                title = stringResource(R.string.task_details_title),
                onBack = close,
                actions = {
                    Box {
                        // While busy, a spinner replaces the menu button. The DropdownMenu stays
                        // composed in the same Box, so a menu that is already open stays open, but
                        // its item is disabled.
                        if (busy) {
                            CircularProgressIndicator(
                                color = purple,
                                modifier = Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.5.dp,
                            )
                        } else {
                            // The icon has no description of its own. For a finished one-time
                            // task, the merged semantics gives the button the done description
                            // instead.
                            IconButton(
                                onClick = { menu = true },
                                enabled = !completed,
                                modifier = if (doneOneTime) {
                                    Modifier.semantics(mergeDescendants = true) {
                                        contentDescription = doneDescription
                                    }
                                } else {
                                    Modifier
                                },
                            ) {
                                AppIcon(
                                    AppGlyph.MORE, null, tint = if (doneOneTime) {
                                        AchievementGold
                                    } else {
                                        muted
                                    }
                                )
                            }
                        }
                        // Delete is the only entry, and the menu is closed before delete runs so
                        // it does not stay expanded behind any follow-up UI.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.task_delete_action)) },
                                enabled = !busy && !completed, onClick = { menu = false; delete() },
                            )
                        }
                    }
                },
            )
            // weight(1f) lets this scrolling area take the leftover height, so the reason text and
            // button row stay pinned to the bottom. imePadding on the parent lifts them above the
            // keyboard.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(
                    rememberScrollState()
                ).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { SectionCard(padding = 6.dp) {
                Column(modifier = Modifier.padding(horizontal = 14.dp)) {
                    TaskDetailLine(
                        stringResource(R.string.task_details_field_title),
                        !busy && !completed,
                        {
                            editing = "title"
                        }) {
                        Text(
                            title,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2, overflow = TextOverflow.Ellipsis
                        )
                    }
                    DetailDivider()
                    TaskDetailLine(stringResource(R.string.task_details_field_room), !busy && !completed, {
                        editing = "room"
                    }) { Text(room?.name
                        ?: stringResource(R.string.task_details_no_room), maxLines = 2,
                        overflow = TextOverflow.Ellipsis) }
                    // The repeat and due rows appear only for recurring tasks, so a one-time task
                    // shows just title and room.
                    if (!task.isOneTime) {
                        DetailDivider()
                        TaskDetailLine(
                            stringResource(R.string.wizard_condition_field),
                            !busy && !completed,
                            {
                                editing = "repeat"
                            }) {
                            // When the task is linked, a fixed linked label replaces the condition
                            // status. The linked task's title itself is not displayed.
                            if (linkedTitle != null) Text(
                                stringResource(R.string.task_condition_linked),
                                color = purple
                            )
                            else {
                                Text(
                                conditionLabel(condition.status),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            }
                        }
                        DetailDivider()
                        TaskDetailLine(
                            stringResource(R.string.task_details_field_due),
                            !busy && !completed,
                            {
                                editing = "due"
                            }) {
                            Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.End
                            ) {
                                Text(due, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                if (!task.isOneTime) {
                                    // The interval hint needs a due day.
                                    if (available && condition.dueDay != null) Text(
                                        stringResource(
                                            R.string.room_task_due_interval_hint,
                                            task.frequency
                                        ), color = muted, style = MaterialTheme.typography.bodySmall
                                    )
                                    // When the interval is unavailable, the warning in the risk
                                    // colour replaces the frequency hint above, which requires
                                    // available.
                                    if (!available) Text(
                                        stringResource(R.string.room_task_due_interval_unavailable),
                                        color = risk, style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
                // The history card appears only once the task has a recorded completion.
                lastCompletion?.let {
                    CompletionHistoryCard(
                        lastCompletion = it,
                        locale = locale
                    )
                }
            }
            // Shown just above the buttons, and the same non-null value disables the complete
            // button below.
            unavailableReason?.let {
                Text(
                    it,
                    color = risk,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Cancel only closes the dialog and discards nothing explicitly. Any open editor
                // has already been cleared by its own callbacks.
                OutlinedButton(
                    close,
                    modifier = Modifier.weight(1f),
                    enabled = !busy && !completed
                ) { Text(stringResource(R.string.nav_cancel)) }
                // The complete call is not guarded here beyond enabled. The caller is expected to
                // set busy and then completed, which triggers the delayed close above.
                Button(
                    onClick = complete,
                    modifier = Modifier.weight(1f).semantics {
                        // The role is set explicitly alongside the optional done description, so
                        // the custom description still announces as a button.
                        role = Role.Button; if (doneOneTime) contentDescription = doneDescription
                    },
                    enabled = !busy && !completed && unavailableReason == null,
                    colors = ButtonDefaults.buttonColors(containerColor = purple, contentColor = Color.White),
                    shape = AppShapes.large,
                ) {
                    // The spinner replaces the label while busy, so the button keeps its size and
                    // shows progress in place.
                    if (busy) CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = AchievementGold
                    )
                    else Text(
                        if (doneOneTime) stringResource(R.string.task_completed_one_time) else stringResource(
                            R.string.done
                        )
                    )
                }
            }
        } }
    }

    // The editor is composed after the dialog, so it draws above it. Its dismiss clears editing at
    // once, but a submitted change leaves the editor open until the caller runs the lambda passed
    // with it.
    editing?.let { field ->
        TaskDetailsEditor(field, task, rooms, condition.dueDay, busy, { editing = null }) { change ->
            edit(change) { editing = null }
        }
    }
}

@Composable
internal fun DetailDivider() {
    // Half-alpha outline variant gives a faint separator between detail rows.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f))
}

/**
 * A whole-row tap target whose click label reads as an edit action for the given label. The
 * chevron icon is decorative, with a null description.
 */
@Composable
internal fun TaskDetailLine(
    label: String,
    enabled: Boolean,
    edit: () -> Unit,
    value: @Composable () -> Unit,
) {
    // Scales strictly above 1.2 count as large: 1.3 stacks the row, while exactly 1.2 keeps the
    // side-by-side layout.
    val largeFont = LocalConfiguration.current.fontScale > 1.2f
    val editDescription = stringResource(R.string.task_details_edit, label)
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().clickable(
            enabled = enabled,
            onClickLabel = editDescription,
            onClick = edit,
        ).padding(vertical = 14.dp)
    ) {
        // Stack label and value on narrow screens or with large fonts.
        if (maxWidth < 280.dp || largeFont) {
            // Stacked layout puts the muted label on top, with the value and chevron on a
            // full-width line below, left-aligned.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(label, color = muted, fontSize = 14.sp)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The weight lets the value take all remaining width, while the chevron keeps
                    // its fixed 16 dp.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { value() }
                    AppIcon(AppGlyph.RIGHT, null, Modifier.size(16.dp), purple)
                }
            }
        } else {
            // The side-by-side layout splits space 1 to 1.1 between label and value. At 300 dp,
            // removing the 16 dp icon and two 10 dp gaps leaves 264 dp: about 126 dp for the label
            // and 138 dp for the right-aligned value.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    label, modifier = Modifier.weight(1f),
                    color = muted, fontSize = 14.sp
                )
                Box(Modifier.weight(1.1f), contentAlignment = Alignment.CenterEnd) { value() }
                AppIcon(AppGlyph.RIGHT, null, Modifier.size(16.dp), purple)
            }
        }
    }
}
