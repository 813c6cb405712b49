/*
 * Builds the reminder settings screen from the shown preferences and callbacks: an optional
 * vacation hint, a permission card when notifications are not allowed, one card per reminder slot,
 * and a closing delivery hint. Every slot card's body comes from ReminderSettingsCardContent, and
 * all cards share the same saveable expanded state and the save and request callbacks.
 * ReminderWheel is a looping number picker built on a LazyColumn that repeats the values many
 * times and starts in the middle. The item nearest the viewport centre is the selection, and it is
 * reported through select only once scrolling has stopped.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.domain.reminder
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import androidx.compose.runtime.snapshotFlow
import kotlin.math.abs

@Composable
internal fun ReminderSettings(
    prefs: Preferences,
    enabled: Boolean,
    allowed: Boolean,
    request: () -> Unit,
    openSettings: () -> Unit,
    save: (ReminderSlot, Boolean, Int, Int) -> Unit,
) {
    // Holds a single slot, or null for none, and survives recreation; every card receives this
    // same state object.
    val expanded = rememberSaveable { mutableStateOf<ReminderSlot?>(null) }
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (prefs.vacation != null) Caption(stringResource(R.string.vacation_reminder_hint))
        // Without permission, the card's button sends the user to openSettings, and enabled also
        // gates that button.
        if (!allowed) {
            TidyCard {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    AppIcon(AppGlyph.BELL, null, Modifier.size(28.dp), purple)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.reminder_permission_title), style = MaterialTheme.typography.titleMedium)
                        Caption(stringResource(R.string.reminder_permission_body))
                    }
                }
                AppSecondaryButton(openSettings, enabled = enabled) { Text(stringResource(R.string.enable)) }
            }
        }

        // Cards follow the enum's declaration order; MORNING gets the morning title and every
        // other slot gets the evening one.
        ReminderSlot.entries.forEach { slot ->
            val reminder = prefs.reminder(slot)
            val title = stringResource(if (slot == ReminderSlot.MORNING) R.string.reminder_morning else R.string.reminder_evening)
            TidyCard {
                ReminderSettingsCardContent(expanded, slot, enabled, title, reminder, save, allowed, request)
            }
        }

        Caption(stringResource(R.string.reminder_delivery_hint))
        // The settings link appears here only when allowed, because the permission card above
        // already carries that button otherwise.
        if (allowed) AppTextButton(openSettings, enabled = enabled) { Text(stringResource(R.string.open_notification_settings)) }
    }
}

@Composable
internal fun ReminderWheel(
    value: Int,
    count: Int,
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    select: (Int) -> Unit,
) {
    // The values repeat so the wheel can be scrolled in either direction from the middle.
    val repeats = 1_000
    val midpoint = repeats / 2
    // Starting in the middle repetition leaves room to scroll both ways; for example, count 24 and
    // value 7 give 500 * 24 + 7 = 12007, and 12007 % 24 is 7 again.
    val initial = midpoint * count + value
    val state = rememberLazyListState(initialFirstVisibleItemIndex = initial)
    val scope = rememberCoroutineScope()
    // The updated-state holders let the long-running effects below read the latest value and
    // select without restarting.
    val currentValue = rememberUpdatedState(value)
    val currentSelect = rememberUpdatedState(select)
    // Picks the visible item whose centre lies closest to the viewport centre; with no visible
    // items it falls back to the middle-repetition index of the current value.
    val centeredState = remember(state) {
        derivedStateOf {
            val info = state.layoutInfo
            val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
            val best = info.visibleItemsInfo.minByOrNull { abs((it.offset + it.size / 2) - center) }
                ?: return@derivedStateOf midpoint * count + currentValue.value
            best.index
        }
    }
    val centeredIndex by centeredState
    // Maps a raw index back to a value, so count must be positive; index 12031 with count 24
    // selects 7, because 12031 = 501 * 24 + 7.
    val selected by remember(state) { derivedStateOf { centeredIndex % count } }

    // Re-centre on the new value when it changes from outside, unless the user is scrolling.
    LaunchedEffect(value) {
        if (!state.isScrollInProgress && selected != value) {
            // Shifting by the difference stays inside the current repetition: centred index 12031
            // showing 7, with a new value of 9, scrolls to 12033.
            state.scrollToItem(index = centeredIndex - selected + value)
        }
    }
    LaunchedEffect(state) {
        // Emits only while idle and only on a change, and it skips values equal to the current
        // one, so an outside update is not echoed back through select.
        snapshotFlow { selected to state.isScrollInProgress }
            .filter { !it.second }
            .map { it.first }
            .distinctUntilChanged()
            .collect {
                if (it != currentValue.value) currentSelect.value(it)
            }
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = muted)
        Box(
            Modifier
                .fillMaxWidth()
                .height(240.dp)
                .clip(RoundedCornerShape(18.dp))
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            // The tinted 48dp band marks the centre slot that the selection is measured against.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(purple.copy(alpha = 0.15f), RoundedCornerShape(16.dp)),
            )
            // The 96dp padding equals (240 - 48) / 2, the space above and below the centre band
            // inside the 240dp box.
            LazyColumn(
                state = state,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 96.dp),
                flingBehavior = rememberSnapFlingBehavior(state),
                userScrollEnabled = enabled,
            ) {
                // There are repeats * count items in total, and each is keyed by its raw index,
                // which is unique across all repetitions.
                items(repeats * count, key = { it }) { index ->
                    ReminderWheelItem(count, enabled, scope, state, centeredState)(this, index)
                }
            }
        }
    }
}
