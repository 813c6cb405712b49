/*
 * Composables for a room screen: a task card, a dialog for picking a room type, and helpers that
 * map room type keys to drawables and labels. RoomTaskCard shows the task title and repeat text, a
 * completion circle, a condition badge, an optional remove button, and detail lines drawn by
 * TaskConditionDetail. The circle's enabled state and spoken label come from the due, waiting and
 * completed flags. AddRoomDialog keeps the chosen key in saveable state, labels every option
 * through roomTypeName, and hands the key to save on confirm. roomIcon and roomTypeName read the
 * same keys, but roomIcon gives its own drawable to only four of them.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition

@Composable
fun RoomTaskCard(
    task: Task,
    due: Boolean,
    condition: TaskCondition,
    enabled: Boolean,
    waiting: Boolean,
    complete: () -> Unit,
    delete: () -> Unit,
    linkedTitle: String?,
    completed: Boolean = false,
    animations: Boolean = true,
) {
    // The title is resolved once and reused for the heading and for the spoken labels of the
    // completion and remove controls.
    val title = taskTitle(task.id, task.title, task.custom)
    // The same 28dp shape goes to homelyPanel and to the Surface, and the Surface colour is
    // transparent, so the Surface adds no fill of its own.
    Surface(Modifier.fillMaxWidth().homelyPanel(RoundedCornerShape(28.dp)), RoundedCornerShape(28.dp), Color.Transparent) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(14.dp)).background(lilac.copy(alpha = .6f)), contentAlignment = Alignment.Center) {
                    AppIcon(AppGlyph.CALENDAR, null, Modifier.size(22.dp), purple)
                }
                // weight(1f) gives this column the width left after the 32dp icon box, so long
                // titles wrap instead of pushing the row wider.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
                    Text(repeatText(task), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Completing needs all three conditions, so a task that is due but already
                // completed (due=true, completed=true) shows a disabled circle.
                val completeEnabled = enabled && due && !completed
                // waiting is checked first, so a waiting task gets the waiting label even when it
                // is due; completed does not affect the label.
                val completeLabel = when {
                    waiting -> stringResource(R.string.linked_waiting)
                    due -> stringResource(R.string.label_complete_1_s, title)
                    else -> stringResource(R.string.label_1_s_is_up_to_date, title)
                }
                TaskCompletionCircle(completed, completeEnabled, completeLabel, animations, complete)
                // The weighted box takes the free width, which pushes the remove button to the
                // row's end.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ConditionBadge(condition.status)
                }
                // Only user-created tasks can be removed
                if (task.custom) {
                    AppIconButton(AppGlyph.TRASH, stringResource(R.string.label_remove_1_s, title), enabled, true, delete)
                }
            }
            // The 42dp start inset equals the 32dp icon box plus the 10dp row spacing, so these
            // lines start under the title text.
            Column(Modifier.padding(start = 42.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // status is false because the badge above already shows the state, so only the due
                // date line can appear here.
                TaskConditionDetail(condition, false, true)
                if (linkedTitle != null) {
                    // Formatted with the linked task's title and this task's delayDays.
                    Text(stringResource(R.string.linked_after, linkedTitle, task.delayDays), color = muted, fontSize = 11.sp, lineHeight = 16.sp)
                }
                if (waiting) Text(stringResource(R.string.linked_waiting), color = muted, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
    }
}

/**
 * Only four keys have their own drawable; every other key, including the rest that roomTypeName
 * names, gets the general room icon.
 */
fun roomIcon(icon: String): Int = when (icon) {
    "bathroom" -> R.drawable.ic_room_bathroom
    "living" -> R.drawable.ic_room_living
    "kitchen" -> R.drawable.ic_room_kitchen
    "bedroom" -> R.drawable.ic_room_bedroom
    else -> R.drawable.ic_room_general
}

/**
 * The else branch also covers the dialog's initial "room" key, so the dialog header starts with
 * the generic room label.
 */
@Composable
fun roomTypeName(icon: String): String = stringResource(
    when (icon) {
        "nursery" -> R.string.room_nursery
        "bathroom" -> R.string.label_bathroom
        "dining" -> R.string.room_dining
        "garage" -> R.string.room_garage
        "garden" -> R.string.room_garden
        "living" -> R.string.label_living_room
        "office" -> R.string.room_office
        "kitchen" -> R.string.label_kitchen
        "bedroom" -> R.string.label_bedroom
        "laundry" -> R.string.room_laundry
        "pets" -> R.string.room_pets
        "entry" -> R.string.room_entry
        "house" -> R.string.room_house
        "whole_house" -> R.string.room_whole_house
        "wardrobe" -> R.string.room_wardrobe
        else -> R.string.label_room
    }
)

@Composable
fun AddRoomDialog(
    enabled: Boolean,
    close: () -> Unit,
    save: (String) -> Unit,
) {
    // rememberSaveable keeps the pick across configuration changes. The start value "room" is not
    // in the option list, so no option is bold until one is tapped, and confirming without a pick
    // passes "room".
    var icon by rememberSaveable { mutableStateOf("room") }
    // The dialog can only be dismissed while input is enabled
    Dialog({ if (enabled) close() }, DialogProperties(usePlatformDefaultWidth = false)) {
        // With the platform default width turned off, the width comes from this padding and the
        // 520dp cap.
        Surface(
            Modifier.padding(horizontal = 20.dp, vertical = 24.dp).widthIn(max = 520.dp).fillMaxWidth(),
            RoundedCornerShape(26.dp),
            MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(roomTypeName(icon), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // weight with fill=false lets the option list shrink and scroll when space is
                // short, so the Cancel and OK row stays on screen.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    listOf(
                        "nursery", "bathroom", "dining", "garage", "garden", "living", "office", "kitchen",
                        "bedroom", "laundry", "pets", "entry", "house", "whole_house", "wardrobe",
                    ).forEach { type ->
                        TextButton({ icon = type }, enabled = enabled) {
                            // The chosen option is shown in semibold.
                            Text(roomTypeName(type), fontWeight = if (type == icon) FontWeight.SemiBold else FontWeight.Normal)
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(close, enabled = enabled) {
                        Text(stringResource(android.R.string.cancel))
                    }
                    // This lambda only calls save with the current key and does not close the
                    // dialog.
                    Button({ save(icon) }, enabled = enabled) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            }
        }
    }
}

/**
 * The smaller lines under a task: its state when status is set and its due date when due is set.
 */
@Composable
fun TaskConditionDetail(condition: TaskCondition, status: Boolean, due: Boolean) {
    // The state line uses the colour conditionColor picks for that status.
    if (status) Text(conditionLabel(condition.status), color = conditionColor(condition.status), fontSize = 11.sp, lineHeight = 16.sp)
    // When dueDay is null, no date line is drawn even if due is true.
    if (due) condition.dueDay?.let { day ->
        Text(formatPlannedDate(day), color = muted, fontSize = 11.sp, lineHeight = 16.sp)
    }
}
