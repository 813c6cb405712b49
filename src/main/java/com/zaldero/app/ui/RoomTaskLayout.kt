/*
 * Builds the Compose pieces of a room's detail screen: a header with a back button and an overflow
 * menu that removes the room, a summary row with the task count and the current sort, and a
 * compact row for each task. The task row takes its color and due label from the task's condition
 * and the given day. The only local state is the header menu's expanded flag. Taps reach the
 * caller only through the back, delete, choose and open callbacks.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition
import java.text.DateFormat
import java.util.Date

@Composable
fun RoomDetailHeader(title: String, back: () -> Unit, delete: () -> Unit) {
    // Keeps the menu open or closed across recompositions; it starts closed and opens only from
    // the icon button.
    var menu by remember { mutableStateOf(false) }
    AppHeaderRow {
        AppBackButton(back)
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), lineHeight = 27.sp)
        // The fixed 48dp box anchors the dropdown to the icon button, so the menu opens below it.
        Box(Modifier.size(48.dp)) {
            IconButton(onClick = { menu = true }) { Icon(imageVector = AppGlyph.MORE.vector(), contentDescription = stringResource(R.string.more_actions), modifier = Modifier.size(26.dp)) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The menu closes before delete() runs, so it is not left open if the caller stays
                // on this screen.
                DropdownMenuItem(text = { Text(stringResource(R.string.remove_room)) }, leadingIcon = { AppIcon(AppGlyph.TRASH, contentDescription = null) }, onClick = { menu = false; delete() })
            }
        }
    }
}

@Composable
fun RoomTaskSummary(count: Int, sort: ScheduleSort, descending: Boolean, choose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.schedule_count, count), color = muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Puts a down arrow after the sort label when descending is true and an up arrow
        // otherwise.
        TextButton(onClick = choose) { Text("${stringResource(scheduleSortLabel(sort))} ${if (descending) "↓" else "↑"}", fontSize = 12.sp) }
    }
}

@Composable
fun CompactRoomTask(task: Task, title: String, condition: TaskCondition?, today: Long, completed: Boolean, enabled: Boolean, animations: Boolean, open: () -> Unit) {
    // A null condition counts as not overdue.
    val overdue = condition?.status == CleaningStatus.OVERDUE
    // Completed takes priority, so a done task is shown in purple even if its status is still
    // OVERDUE.
    val color = when {
        completed -> purple
        overdue -> MaterialTheme.colorScheme.error
        else -> mint
    }
    val locale = LocalConfiguration.current.locales[0]
    // Picks the label in order: done, an exact dueAt formatted as short date and time in the first
    // configured locale, no date, then the due day against today. With today = 100, a dueDay of 97
    // gives overdueText(3), 100 gives the due-today text, and 104 gives dueInText(4).
    val due = when {
        completed -> stringResource(R.string.room_task_done)
        condition?.dueAt != null -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(Date(condition.dueAt!!))
        condition?.dueDay == null -> stringResource(R.string.room_task_no_date)
        condition.dueDay!! < today -> overdueText(today - condition.dueDay!!)
        condition.dueDay == today -> stringResource(R.string.room_task_due_today)
        else -> dueInText(condition.dueDay!! - today)
    }
    // The row can be tapped only when enabled is true and the task is not completed.
    Surface(onClick = open, enabled = enabled && !completed, color = Color.Transparent, shape = RectangleShape, modifier = Modifier.fillMaxWidth().background(panelBrush)) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, fontSize = 17.sp, lineHeight = 24.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The timer glyph depends only on overdue, but its tint still follows color,
                    // so it is purple when completed.
                    AppIcon(if (overdue) AppGlyph.TIMER else AppGlyph.CALENDAR, contentDescription = null, modifier = Modifier.size(17.dp), tint = color)
                    Text(due, color = color, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            // The circle appears only for completed tasks and gets an empty complete callback, so
            // tapping it does nothing.
            if (completed) TaskCompletionCircle(true, false, description = stringResource(R.string.schedule_complete, title), animations = animations, complete = {})
        }
    }
}
