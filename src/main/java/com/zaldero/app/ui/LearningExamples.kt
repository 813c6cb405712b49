/*
 * Builds the Compose pieces of a guided learning flow: staggered info cards, a three-room picker,
 * a sample checklist whose first task can be renamed, a celebration hero and a title-editing
 * dialog. Room selection lives with the caller, which passes the selected key in and gets taps
 * back through a callback. The checklist keeps its example task as a JSON string, decodes it for
 * display, hands it to TaskSetupDialog and stores the edited copy back as JSON. Each motion flag
 * switches its animations between timed tweens and instant jumps.
 */
package com.zaldero.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.data.taskFromJson
import com.zaldero.app.data.toJson
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.presetRoom
import com.zaldero.app.domain.templatesForRoom
import kotlinx.coroutines.delay

@Composable
internal fun LearningInfoCard(index: Int, glyph: AppGlyph, title: String, body: String, motion: Boolean) {
    // Progress runs from 0 (hidden and offset) to 1 (in place). It starts at 1, so the card is
    // fully shown whenever the entrance does not run.
    val entrance = remember { Animatable(1f) }
    // Kept across recreation, so each card plays its entrance once rather than again after
    // rotation.
    var appeared by rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
    // Cards are staggered: each waits index × 65 ms before its 260 ms fade-in, so index 3 starts
    // at 195 ms and settles at 455 ms. If motion is off, or the entrance has already played, the
    // card snaps straight to shown.
    LaunchedEffect(motion) { if (motion && !appeared) { appeared = true; entrance.snapTo(0f); delay(index * 65L); entrance.animateTo(1f, tween(260)) } else entrance.snapTo(1f) }
    // At 0 the card sits 12 dp lower and is transparent. At 0.5 it is 6 dp lower and half opaque.
    // The value is read inside graphicsLayer, so animation frames only touch the draw layer.
    val visual = Modifier.graphicsLayer { translationY = (1f - entrance.value) * 12.dp.toPx(); alpha = entrance.value }
    Surface(Modifier.fillMaxWidth().then(visual).homelyPanel(), color = Color.Transparent) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) { Box(Modifier.size(42.dp).background(lilac, RoundedCornerShape(14.dp)), Alignment.Center) { AppIcon(glyph, null, Modifier.size(23.dp), purple) }; Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) { Text(title, style = MaterialTheme.typography.titleSmall); Text(body, style = MaterialTheme.typography.bodySmall, color = muted) } } }
}

@Composable
internal fun LearningRoomExample(selected: String, enabled: Boolean, motion: Boolean, select: (String) -> Unit) {
    // The caller owns the selection: a tap only reports the room key through select, and the tile
    // just reflects selected. selectableGroup plus the RadioButton role present the three tiles as
    // one single-choice group. Unselected tiles shrink to 96%, over 180 ms or instantly when
    // motion is off.
    Row(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { listOf("kitchen","bedroom","bathroom").forEach { room -> val isSelected = selected == room; val scale by animateFloatAsState(if (isSelected) 1f else 0.96f, if (motion) tween(180) else snap(), label = "learning-room-$room"); Surface(Modifier.weight(1f).graphicsLayer { scaleX = scale; scaleY = scale }.homelyPanel(RoundedCornerShape(22.dp)).selectable(isSelected, enabled, Role.RadioButton) { select(room) }, shape = RoundedCornerShape(22.dp), color = Color.Transparent, border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) purple else lilac)) { Column(horizontalAlignment = Alignment.CenterHorizontally) { RoomIllustration(room, Modifier.fillMaxWidth().height(96.dp)); Text(roomTypeName(room), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.padding(8.dp)); AppSelectionMark(isSelected, modifier = Modifier.padding(bottom = 10.dp)) } } } }
}

@Composable
internal fun LearningTasksExample(roomType: String, enabled: Boolean) {
    // Takes at most the first three templates. Row order and bit positions in the mask follow this
    // order.
    val roomTasks = templatesForRoom(roomType).take(3)
    val exampleTitle = catalogTitle(roomTasks.first().key)
    // Bit i is set while example task i is checked.
    var selected by rememberSaveable(roomType) { androidx.compose.runtime.mutableIntStateOf(0) }
    // Not keyed to the room, and kept across recreation, so an open dialog stays open after
    // rotation.
    var editing by rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
    // The task is held as a JSON string so rememberSaveable can keep it. Keying by roomType means
    // a room change drops any rename and rebuilds the task from the new room's first template,
    // stamped with today's epoch day.
    var exampleJson by rememberSaveable(roomType) { androidx.compose.runtime.mutableStateOf(Task("learning-example", "learning-room", exampleTitle, roomTasks.first().minutes, roomTasks.first().effort, roomTasks.first().frequency, true, null, 0, java.time.LocalDate.now().toEpochDay()).toJson().toString()) }
    // Decoded again only when the JSON string changes, which happens after a save or a room
    // change.
    val exampleTask = remember(exampleJson) { taskFromJson(org.json.JSONObject(exampleJson)) }
    // Only row 0 shows the possibly edited title; the other rows use catalog names. A checkbox
    // flips its bit with xor: with mask 0b001, checking row 2 gives 0b101.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) { roomTasks.forEachIndexed { index, template -> val title = if (index == 0) exampleTask.title else catalogTitle(template.key); Surface(Modifier.fillMaxWidth().homelyPanel(), color = Color.Transparent) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { AppCheckbox((selected and (1 shl index)) != 0, { selected = selected xor (1 shl index) }, enabled, title); Column(Modifier.weight(1f).padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(title, style = MaterialTheme.typography.bodyMedium) } } } }
        // countOneBits turns the mask into the number checked, so 0b101 shows 2.
        Text(androidx.compose.ui.res.stringResource(R.string.guide_example_completed, selected.countOneBits()), color = purple, style = MaterialTheme.typography.labelLarge)
        AppSecondaryButton({ editing = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(androidx.compose.ui.res.stringResource(R.string.guide_edit_example), textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = true) }
    }
    // busy is fixed at false here. A save writes the edited copy back into exampleJson, which
    // refreshes row 0 through the decode above. Dismissing closes the dialog without changes.
    if (editing) { TaskSetupDialog(exampleTask, false, presetRoom(exampleTask.room, roomType), { editing = false }) { updated -> exampleJson = updated.toJson().toString(); editing = false } }
}

/**
 * The mascot fills 72% of the width of a 170 dp tall celebration area.
 */
@Composable
internal fun LearningSuccessHero(motion: Boolean) =
    LearningCelebration(motion, Modifier.fillMaxWidth().height(170.dp)) { HomelyMascot(modifier = Modifier.fillMaxWidth(.72f).fillMaxHeight()) }

/** The storybook home that cheers on a finished step. Decorative, so it has no description. */
@Composable
internal fun HomelyMascot(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.onboarding_storybook_home), null, modifier, contentScale = ContentScale.Fit)
}

/**
 * Edits the title of task in room. Saving hands back a copy with the trimmed title; a blank title
 * cannot be saved, and nothing can while busy.
 */
@Composable
internal fun TaskSetupDialog(task: Task, busy: Boolean, room: TidyRoom, dismiss: () -> Unit, save: (Task) -> Unit) {
    // Keyed by task.id, so a different task resets the field to that task's title. The same task
    // keeps the typed text across recreation.
    var title by rememberSaveable(task.id) { androidx.compose.runtime.mutableStateOf(task.title) }
    // Back, outside taps and Cancel all call dismiss without checking busy; only the field and
    // Save follow busy. Input is capped at 90 characters while typing, and trimming happens only
    // on save, so "  Dishes " is saved as "Dishes".
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(roomName(room)) },
        text = {
            AppTextField(
                value = title,
                onValueChange = { title = it.take(90) },
                label = { Text(stringResource(R.string.learning_task_prefilled)) },
                singleLine = true,
                enabled = !busy,
            )
        },
        confirmButton = {
            AppTextButton({ save(task.copy(title = title.trim())) }, enabled = !busy && title.isNotBlank()) {
                Text(stringResource(R.string.action_save))
            }
        },
        dismissButton = { AppTextButton(dismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
