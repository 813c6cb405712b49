/*
 * Shows the room count with the current sort and its direction, and offers a bottom sheet for
 * choosing a new sort key and order. Tapping the control's button only calls open, so the caller
 * decides when to show RoomSortSheet and passes it the current sort and direction. The sheet edits
 * its own draft copy of both values and hands them to apply only when the save button is pressed.
 * Dismissing the sheet or pressing its close icon calls close and drops the draft.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.RoomSort

/**
 * The when is exhaustive over RoomSort, so adding an enum value needs a label here. TITLE shares
 * its string with the schedule screen.
 */
private fun roomSortLabel(sort: RoomSort): Int = when (sort) {
    RoomSort.TITLE -> R.string.schedule_sort_title
    RoomSort.CONDITION -> R.string.room_sort_condition
    RoomSort.AVAILABLE -> R.string.room_sort_available
}

@Composable
fun RoomSortControl(count: Int, sort: RoomSort, descending: Boolean, open: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the count take the free width and pushes the sort button to the end of
        // the row.
        Text(stringResource(R.string.room_count, count), Modifier.weight(1f), color = muted, fontSize = 13.sp)
        TextButton(onClick = open) {
            // The label is followed by an arrow for the direction, for example the condition label
            // plus " ↓" when descending is true.
            Text(stringResource(roomSortLabel(sort)) + if (descending) " ↓" else " ↑", fontSize = 12.sp)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomSortSheet(sort: RoomSort, descending: Boolean, close: () -> Unit, apply: (RoomSort, Boolean) -> Unit) {
    // These are the draft values. They are read from the parameters only on first composition and
    // survive configuration changes, so a later change to sort or descending does not reset an
    // open sheet.
    var selected by rememberSaveable { mutableStateOf(sort) }
    var reverse by rememberSaveable { mutableStateOf(descending) }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(true),
    ) {
        Column(Modifier.fillMaxWidth().heightIn(max = 760.dp).padding(horizontal = 22.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.schedule_sort_settings), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = close) { AppIcon(AppGlyph.CLOSE, stringResource(R.string.close_settings)) }
            }
            // weight(1f) inside the height-capped column makes only the options scroll, while the
            // header and save button stay visible.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.schedule_sort_by), color = muted, style = MaterialTheme.typography.labelLarge)
                TidyCard {
                    RoomSort.entries.forEach { option ->
                        SortChoice(stringResource(roomSortLabel(option)), selected == option, when (option) {
                            RoomSort.TITLE -> AppGlyph.CLEAN
                            RoomSort.CONDITION -> AppGlyph.ENERGY
                            RoomSort.AVAILABLE -> AppGlyph.CHECK
                        }) {
                            // Re-tapping the selected option does nothing, so an order the user
                            // picked is kept.
                            if (selected != option) {
                                selected = option
                                // Title starts ascending, every other sort starts descending.
                                reverse = option != RoomSort.TITLE
                            }
                        }
                    }
                }
                Text(stringResource(R.string.schedule_sort_order), color = muted, style = MaterialTheme.typography.labelLarge)
                TidyCard {
                    // Both order rows read the same reverse flag, so exactly one is marked. They
                    // show A–Z/Z–A for title and ascending/descending for every other sort.
                    SortChoice(stringResource(if (selected == RoomSort.TITLE) R.string.schedule_sort_az else R.string.room_sort_ascending), !reverse) {
                        reverse = false
                    }
                    SortChoice(stringResource(if (selected == RoomSort.TITLE) R.string.schedule_sort_za else R.string.room_sort_descending), reverse) {
                        reverse = true
                    }
                }
            }
            // This is the only path that passes the draft to the caller.
            AppButton({ apply(selected, reverse) }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.save_settings))
            }
        }
    }
}
