/*
 * Draws the home-object screens: a header naming the selected object, a name field, a create form,
 * a full-screen creation page and a bottom sheet that lists objects. Data comes in through UiState
 * and the busy flag. Each choice goes back out through the select, create, dismiss and openPremium
 * callbacks. The only state kept here is the form's typed name and the sheet's adding flag, both
 * held with rememberSaveable. The header picks its font size by a binary search over measured text
 * widths.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxWithConstraints

import androidx.annotation.StringRes
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zaldero.app.TidyViewModel
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.HomeLocation
import com.zaldero.app.domain.RoomSort
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.Task
import com.zaldero.app.R
import com.zaldero.app.UiState
import com.zaldero.app.domain.HomeObject

/**
 * Shows the localized default label only when both the id and the stored name match the built-in
 * default. Any object the user named differently keeps its own name, even if it has the default
 * id.
 */
@Composable
fun objectName(value: HomeObject): String =
    if (value.id == "home-default" && value.name == "My home") {
        stringResource(R.string.object_default)
    } else {
        value.name
    }

/**
 * Shared 56dp rounded badge with a white home glyph, used by both the header and the create form.
 */
@Composable
private fun ObjectIcon() {
    Box(
        Modifier
            .size(56.dp)
            .background(accentBrush, RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(AppGlyph.HOME, null, modifier = Modifier.size(29.dp), tint = Color.White)
    }
}

/**
 * The whole row is one clickable Surface that calls open, and enabled gates the tap. The Surface
 * takes the remaining width by weight, so the name inside can shrink against it.
 */
@Composable
internal fun HomeObjectHeader(state: UiState, enabled: Boolean, open: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(onClick = open, enabled = enabled, shape = RoundedCornerShape(18.dp), color = Color.Transparent, modifier = Modifier.weight(1f)) {
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ObjectIcon()
                // Uses the first object flagged selected. If no object is selected, or the list is
                // empty, the create label is shown instead.
                ObjectHeaderName(
                    state.objects.firstOrNull { it.selected }?.let { objectName(it) } ?: stringResource(R.string.object_create),
                    Modifier.weight(1f, fill = false),
                )
                // The right-pointing glyph is rotated 90 degrees so it points down, like a
                // dropdown indicator.
                AppIcon(AppGlyph.RIGHT, null, Modifier.size(20.dp).rotate(90f), tint = muted)
            }
        }
    }
}

/**
 * Shrinks the font so the name fits its measured width on one line. The fill = false weight from
 * the caller lets short names take only the space they need.
 */
@Composable
private fun ObjectHeaderName(name: String, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val baseStyle = MaterialTheme.typography.headlineSmall.copy(color = LocalContentColor.current, lineHeight = 1.25.em)
    BoxWithConstraints(modifier) {
        // Width in pixels, the same unit as the measured text width, so the two can be compared
        // directly.
        val availableWidth = constraints.maxWidth
        // Largest font size (in half-sp steps, 16sp to 36sp) that fits the width on one line.
        val size = remember(name, availableWidth, baseStyle, measurer) {
            // The bounds are in half-sp units. First pass: mid = 52 (26sp). If it fits, best = 52
            // and low = 53, otherwise high = 51. The search ends with best as the largest fitting
            // step.
            var low = 32
            var high = 72
            // If even 32 (16sp) is too wide, best stays 32, and the Text below cuts the overflow
            // with an ellipsis.
            var best = low
            while (low <= high) {
                val midDoubleSp = (low + high) / 2
                // The name is measured unwrapped on one line, matching how the Text below draws
                // it, so the fit test agrees with the real layout.
                val width = measurer.measure(name, baseStyle.copy(fontSize = (midDoubleSp / 2f).sp), softWrap = false, maxLines = 1).size.width
                if (width <= availableWidth) {
                    best = midDoubleSp
                    low = midDoubleSp + 1
                } else {
                    high = midDoubleSp - 1
                }
            }
            (best / 2f).sp
        }
        Text(name, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = baseStyle.copy(fontSize = size))
    }
}

/**
 * Each edit drops ISO control characters, such as pasted newlines or tabs, then keeps at most the
 * first 40 characters. Only then does the result reach the update callback.
 */
@Composable
fun ObjectNameField(name: String, update: (String) -> Unit, enabled: Boolean) {
    AppTextField(
        value = name,
        onValueChange = { update(it.filterNot(Char::isISOControl).take(40)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(stringResource(R.string.field_object_name)) },
        placeholder = { Text(stringResource(R.string.field_object_name_hint)) },
    )
}

/**
 * The name is held in rememberSaveable, so a typed name survives configuration changes. The field
 * and the button are both locked while busy.
 */
@Composable
private fun ObjectForm(busy: Boolean, showHeading: Boolean = true, create: (String) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start) {
        ObjectIcon()
        if (showHeading) {
            Text(stringResource(R.string.object_create), style = MaterialTheme.typography.headlineSmall)
        }
        Text(stringResource(R.string.object_help), color = muted)
        ObjectNameField(name, { name = it }, enabled = !busy)
        // The button stays disabled for blank input. create gets the name with outer whitespace
        // removed, so "  Flat  " is sent as "Flat".
        AppButton({ create(name.trim()) }, Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank()) { Text(stringResource(R.string.object_create)) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Full-screen version of the form. Its heading is hidden because the screen title above already
 * names the action.
 */
@Composable
internal fun ObjectCreationScreen(busy: Boolean, create: (String) -> Unit) {
    Surface(Modifier.fillMaxSize(), color = background) {
        // safeDrawingPadding and imePadding keep the form clear of the system bars and the
        // keyboard.
        LazyColumn(Modifier.fillMaxSize().homelyBackdrop().safeDrawingPadding().imePadding(), contentPadding = PaddingValues(appPageInset), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item { ScreenTitle(R.string.object_create_title) { Text(objectIntro, color = muted) } }
            item { ObjectForm(busy = busy, showHeading = false, create = create) }
        }
    }
}

/**
 * Bottom sheet that either lists objects or shows the create form in its place. Picking an object
 * only calls select(id), and the caller decides what changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ObjectsSheet(
    state: UiState,
    busy: Boolean,
    dismiss: () -> Unit,
    select: (String) -> Unit,
    create: (String) -> Unit,
    openPremium: () -> Unit,
) {
    // Kept in rememberSaveable, so the form stays open across configuration changes.
    var adding by rememberSaveable { mutableStateOf(false) }
    val busyNow by rememberUpdatedState(busy)
    // With skipPartiallyExpanded the sheet opens fully, with no half-height stop. While busy the
    // sheet refuses to hide and dismiss requests are ignored, so it stays open until the running
    // action ends.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden || !busyNow })
    ModalBottomSheet(onDismissRequest = { if (!busy) dismiss() }, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.surface) {
        // List of objects, or the inline create form in the same sheet.
        LazyColumn(Modifier.fillMaxWidth().imePadding(), contentPadding = PaddingValues(start = appPageInset, top = appPageInset, end = appPageInset, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The form shows only while adding is set and canCreateObject still allows the current
            // object count. Otherwise the list shows, even if adding is still set.
            if (adding && state.premium.canCreateObject(state.objects.size)) {
                item { ObjectForm(busy = busy, showHeading = false, create = create) }
            } else {
                item { ScreenTitle(R.string.objects) { Text(objectIntro, color = muted) } }
                // Keying rows by id keeps each row's item state tied to its object when the list
                // reorders or changes.
                items(state.objects, key = { it.id }) { value ->
                    val objectDescription = stringResource(R.string.object_summary, value.rooms, value.cards, value.memberships)
                    ListItem(
                        headlineContent = { Text(objectName(value)) },
                        supportingContent = {
                            Text("$objectDescription · ${stringResource(if (value.selected) R.string.status_selected else R.string.object_not_selected)}")
                        },
                        modifier = Modifier.clickable(enabled = !busy) { select(value.id) },
                        colors = homelyListItemColors,
                    )
                }
                item {
                    // Gets the same canCreateObject result as the form check, so the add action
                    // and the form agree. Setting adding swaps the list for the form.
                    AddRoomAction(
                        allowed = state.premium.canCreateObject(state.objects.size),
                        busy = busy,
                        icon = AppGlyph.HOME,
                        labelRes = R.string.object_create,
                        addAnother = R.string.object_add_another,
                        limit = R.string.object_limit,
                        upgrade = R.string.upgrade_for_another,
                        showLabel = state.objects.isNotEmpty(),
                        onCreate = { adding = true },
                        onUpgrade = openPremium,
                    )
                }
                // Only point at Premium when the limit was actually reached.
                if (!state.premium.canCreateObject(state.objects.size)) item { PremiumNudge() }
            }
        }
    }
}

/**
 * The add row under a list: the create button while allowed, otherwise the limit note and the
 * upgrade button. showLabel adds the note above the button.
 */
@Composable
private fun AddRoomAction(
    allowed: Boolean,
    busy: Boolean,
    icon: AppGlyph,
    @StringRes labelRes: Int,
    @StringRes addAnother: Int,
    @StringRes limit: Int,
    @StringRes upgrade: Int,
    showLabel: Boolean,
    onCreate: () -> Unit,
    onUpgrade: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showLabel) Text(stringResource(if (allowed) addAnother else limit), color = muted)
        if (allowed) {
            AppSecondaryButton(onCreate, Modifier.fillMaxWidth(), enabled = !busy) {
                AppIcon(icon, null, Modifier.size(20.dp))
                Text(stringResource(labelRes), Modifier.padding(start = 8.dp))
            }
        } else {
            AppButton(onUpgrade, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(upgrade)) }
        }
    }
}

/**
 * The sheets and screens the Today page opens through the holders it sets: the homes sheet, the
 * add-room dialog, both sort sheets, a task's details and the task composer. A new task starts in
 * the open room and on the schedule day.
 */
@Composable
internal fun HomeOverlays(
    state: State<UiState>,
    busy: State<Boolean>,
    viewModel: TidyViewModel,
    homeLocation: MutableState<HomeLocation>,
    objectsOpen: MutableState<Boolean>,
    addRoom: MutableState<Boolean>,
    roomSortOpen: MutableState<Boolean>,
    roomSort: MutableState<RoomSort>,
    roomSortDescending: MutableState<Boolean>,
    roomTaskSortOpen: MutableState<Boolean>,
    roomTaskSort: MutableState<ScheduleSort>,
    roomTaskDescending: MutableState<Boolean>,
    roomTaskDetails: MutableState<String?>,
    composerOpen: MutableState<Boolean>,
    premiumInfoOpen: MutableState<Boolean>,
    delete: MutableState<Task?>,
    completionIndex: CompletionIndex,
    today: MutableLongState,
    scheduleDay: MutableLongState,
    taskMotion: Boolean,
) {
    if (objectsOpen.value) {
        ObjectsSheet(
            state = state.value,
            busy = busy.value,
            dismiss = { objectsOpen.value = false },
            select = { id -> viewModel.selectObject(id) { objectsOpen.value = false; homeLocation.value = HomeLocation() } },
            create = { name -> viewModel.addObject(name) { objectsOpen.value = false; homeLocation.value = HomeLocation() } },
            openPremium = { objectsOpen.value = false; premiumInfoOpen.value = true },
        )
    }
    if (addRoom.value) {
        AddRoomDialog(
            enabled = !busy.value,
            close = { addRoom.value = false },
            save = { icon -> viewModel.addRoom(icon) { addRoom.value = false } },
        )
    }
    if (roomSortOpen.value) {
        RoomSortSheet(roomSort.value, roomSortDescending.value, { roomSortOpen.value = false }) { sort, descending ->
            roomSort.value = sort
            roomSortDescending.value = descending
            roomSortOpen.value = false
        }
    }
    if (roomTaskSortOpen.value) {
        // Every task of a room shares that room, so sorting by room is not offered.
        ScheduleSortSheet(
            sort = roomTaskSort.value,
            descending = roomTaskDescending.value,
            options = ScheduleSort.entries - ScheduleSort.ROOM,
            close = { roomTaskSortOpen.value = false },
        ) { sort, descending ->
            roomTaskSort.value = sort
            roomTaskDescending.value = descending
            roomTaskSortOpen.value = false
        }
    }
    roomTaskDetails.value?.let { id ->
        TaskDetailsRoute(
            taskId = id,
            state = state.value,
            busy = busy.value,
            completionIndex = completionIndex,
            today = today.longValue,
            animations = taskMotion,
            viewModel = viewModel,
            delete = delete,
            close = { roomTaskDetails.value = null },
        )
    }
    if (composerOpen.value) {
        TaskComposerScreen(
            state = state.value,
            busy = busy.value,
            initialRoomId = homeLocation.value.roomId,
            initialDay = maxOf(scheduleDay.longValue, today.longValue),
            viewModel = viewModel,
            close = { composerOpen.value = false },
        )
    }
}

/** The way into the task composer, floating over the bottom inset the task lists keep free. */
@Composable
internal fun AddTaskButton(open: () -> Unit) {
    ExtendedFloatingActionButton(
        onClick = open,
        // The FAB hides its text from accessibility, so the icon carries the label.
        icon = { AppIcon(AppGlyph.PLUS, stringResource(R.string.label_add_a_task)) },
        text = { Text(stringResource(R.string.label_add_a_task)) },
        containerColor = purple,
        contentColor = Color.White,
    )
}
