/*
 * Draws the schedule header: a count on the left and a sort button on the right that shows the
 * current sort and its direction. Tapping the button only sets the sort-open flag to true. This
 * code reads scheduleSort and scheduleReverse but never writes them.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.ScheduledTask
import com.zaldero.app.domain.Win

@Composable
internal fun ScheduleHeaderItem(
    scheduleEntries: List<ScheduledTask>,
    recorded: List<Win>,
    scheduleSortOpen: MutableState<Boolean>,
    scheduleSort: MutableState<ScheduleSort>,
    scheduleReverse: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count adds pending entries to recorded wins, so 3 scheduled and 2 recorded show 5.
        // The weight takes the spare width and pushes the button to the end.
        Text(stringResource(R.string.schedule_count, scheduleEntries.size + recorded.size), Modifier.weight(1f), color = muted, fontSize = 13.sp)
        // Keyed on the flag's holder, so the button gets the same lambda across recompositions.
        val onSortClick: () -> Unit = remember(scheduleSortOpen) { { scheduleSortOpen.value = true } }
        TextButton(onClick = onSortClick) {
            SortLabel(scheduleSort, scheduleReverse)
        }
    }
}

/**
 * Reads both states, so the label recomposes when the sort or its direction changes. Reverse true
 * shows ↓ and false shows ↑.
 */
@Composable
private fun SortLabel(sort: MutableState<ScheduleSort>, reverse: MutableState<Boolean>) {
    // The chosen sort and an arrow for its direction, as on the room task header.
    Text("${stringResource(scheduleSortLabel(sort.value))} ${if (reverse.value) "↓" else "↑"}", fontSize = 12.sp)
}
