/*
 * Composables for the home task screens: a row of history filters, a card for one task in the
 * cross-room list, a free-slot usage card, an empty placeholder and one swipeable task row of the
 * open room. The filters keep only their menu-open flags locally; the chosen period and room come
 * from the caller and changes go back through the callbacks. RoomRow reads and writes state
 * holders that the caller passes in (open swipe id, details id, pending delete, today), so every
 * row given the same holders works against one value.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.FREE_TASK_LIMIT
import com.zaldero.app.domain.StatsPeriod
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition
import com.zaldero.app.domain.TidyRoom

@Composable
fun HomeHistoryFilters(
    period: StatsPeriod,
    roomId: String?,
    rooms: List<TidyRoom>,
    changePeriod: (StatsPeriod) -> Unit,
    changeRoom: (String?) -> Unit,
) {
    // Indexed by StatsPeriod.ordinal, so this list must follow the enum's declaration order: the
    // entry with ordinal 1 shows R.string.history_last_month, and an entry beyond index 2 would
    // throw IndexOutOfBoundsException.
    val periodLabels = listOf(R.string.history_last_week, R.string.history_last_month, R.string.stats_all)
    // Menu visibility stays local and remembered, so opening a menu never touches the caller's
    // filter state until an item is picked.
    var periodOpen by remember { mutableStateOf(false) }
    var roomOpen by remember { mutableStateOf(false) }
    // Horizontal scrolling keeps both buttons reachable when their labels together are wider than
    // the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box {
            // Each DropdownMenu sits in the same Box as its button, so it opens anchored to that
            // button.
            HistoryFilterButton(stringResource(periodLabels[period.ordinal])) { periodOpen = true }
            DropdownMenu(expanded = periodOpen, onDismissRequest = { periodOpen = false }) {
                // Every item closes the menu before reporting its choice; the RadioButton has no
                // click handler, so the whole item takes the tap and the button only shows which
                // option is current.
                StatsPeriod.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(stringResource(periodLabels[option.ordinal])) },
                        trailingIcon = { RadioButton(selected = option == period, onClick = null) },
                        onClick = { periodOpen = false; changePeriod(option) },
                    )
                }
            }
        }
        Box {
            // Falls back to the all-rooms label both when roomId is null and when it matches no
            // room in the list.
            HistoryFilterButton(rooms.firstOrNull { it.id == roomId }?.let { roomName(it) } ?: stringResource(R.string.all_rooms)) { roomOpen = true }
            DropdownMenu(expanded = roomOpen, onDismissRequest = { roomOpen = false }) {
                // The first item stands for no room filter and sends null, the same value that
                // marks it selected.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.all_rooms)) },
                    trailingIcon = { RadioButton(selected = roomId == null, onClick = null) },
                    onClick = { roomOpen = false; changeRoom(null) },
                )
                // Room items are selected by id, so at most one item is marked when ids are
                // unique.
                rooms.forEach { room ->
                    DropdownMenuItem(
                        text = { Text(roomName(room)) },
                        trailingIcon = { RadioButton(selected = room.id == roomId, onClick = null) },
                        onClick = { roomOpen = false; changeRoom(room.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun HistoryFilterButton(label: String, click: () -> Unit) {
    // One shape value goes to both homelyPanel and the Surface, so the panel drawing and the clip
    // and ripple share the same corners.
    val shape = RoundedCornerShape(14.dp)
    Surface(
        onClick = click,
        modifier = Modifier.widthIn(max = 280.dp).homelyPanel(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        Row(
            Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets a long label shrink to leave room for the arrow
            // without stretching short labels, and the 280 dp cap on the button wraps it to two
            // lines before the ellipsis.
            Text(
                label,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The right-pointing glyph turned 90 degrees points down, marking the button as a
            // dropdown.
            AppIcon(AppGlyph.RIGHT, null, Modifier.size(18.dp).rotate(90f), muted)
        }
    }
}

@Composable
fun HomeAllTaskCard(
    task: Task,
    title: String,
    roomTitle: String,
    condition: TaskCondition,
    enabled: Boolean,
    open: () -> Unit,
) {
    // Shared by homelyPanel and the Surface so the panel and the click area have the same rounded
    // outline.
    val shape = RoundedCornerShape(24.dp)
    Surface(
        onClick = open,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().homelyPanel(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, fontSize = 20.sp, lineHeight = 27.sp)
            // Blank notes leave no empty gap; long notes stop at four lines.
            if (task.notes.isNotBlank()) Text(task.notes, style = MaterialTheme.typography.bodyLarge, maxLines = 4, overflow = TextOverflow.Ellipsis)
            // The status line changes only its icon and colour for overdue tasks, so overdue is
            // worked out once here.
            val overdue = condition.status == CleaningStatus.OVERDUE
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (overdue) AppIcon(AppGlyph.TIMER, null, Modifier.size(20.dp), MaterialTheme.colorScheme.error)
                Text(
                    when {
                        // Branches are tried in order: overdue with overdueDays 3 shows
                        // overdueText(3), overdue with 0 days shows the status label, a task that
                        // is not overdue but has a dueDay shows that date, and anything else shows
                        // the status label.
                        overdue && condition.overdueDays > 0 -> overdueText(condition.overdueDays)
                        overdue -> conditionLabel(condition.status)
                        condition.dueDay != null -> formatPlannedDate(condition.dueDay)
                        else -> conditionLabel(condition.status)
                    },
                    color = if (overdue) MaterialTheme.colorScheme.error else muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(roomTitle, color = muted, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/** How many of the free task slots are taken. */
@Composable
internal fun TaskLimit(usedTaskSlots: Int) {
    TidyCard {
        Text(stringResource(R.string.task_limit_usage, usedTaskSlots, FREE_TASK_LIMIT), style = MaterialTheme.typography.titleMedium)
        // The ratio is clamped so usage above the limit still draws a full bar instead of going
        // past the end, and below zero draws an empty one; passing it as a lambda lets the
        // indicator read it when it draws.
        LinearProgressIndicator(
            progress = { (usedTaskSlots.toFloat() / FREE_TASK_LIMIT).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = purple,
            trackColor = lilac,
        )
        Caption(stringResource(R.string.task_limit_policy, FREE_TASK_LIMIT))
    }
}

@Composable
internal fun GlobalTasksEmpty() {
    // Shown in place of the task list when no tasks are left to show.
    TidyCard { Caption(stringResource(R.string.today_tasks_empty)) }
}

/**
 * One task of the open room: swiping completes or removes it, a tap opens its details. Only tasks
 * in available can be completed; the others explain why not.
 */
@Composable
internal fun RoomRow(
    row: TaskDisplayRow,
    available: Set<String>,
    taskMotion: Boolean,
    swipeOpen: MutableState<String?>,
    details: MutableState<String?>,
    viewModel: TidyViewModel,
    completionIndex: CompletionIndex,
    busy: State<Boolean>,
    deleteTask: MutableState<Task?>,
    today: MutableLongState,
    conditions: Map<String, TaskCondition>,
) {
    val task = row.task
    // A row ignores input while the view model is busy or while the row is already animating out,
    // so an exiting task cannot be swiped or opened a second time.
    val enabled = !busy.value && !row.exiting
    TaskExitAnimation(row) {
        // Completion needs the task id in available, and only custom tasks can be deleted; isOpen
        // compares against one shared id, so revealing another row swaps the id and this row reads
        // as closed.
        RoomTaskSwipe(
            canComplete = task.id in available,
            canDelete = task.custom,
            enabled = enabled,
            completed = row.exiting,
            animations = taskMotion,
            isOpen = swipeOpen.value == task.id,
            reveal = rememberSetSwipeOpenAction(row, swipeOpen),
            close = rememberClearSwipeAction(swipeOpen),
            open = rememberShowDetailsSwipeAction(row, swipeOpen, details),
            complete = rememberCompleteTaskAction(viewModel, row),
            delete = rememberDeleteTaskAction(row, swipeOpen, deleteTask),
            unavailableReason = completionExplanation(task, completionIndex, today.longValue),
        ) { tap ->
            CompactRoomTask(task, taskTitle(task.id, task.title, task.custom), conditions[task.id], today.longValue, row.exiting, enabled, taskMotion, tap)
        }
    }
}
