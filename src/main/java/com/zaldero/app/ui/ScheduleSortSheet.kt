/*
 * Shows a modal bottom sheet where the user picks a schedule sort key and a direction, and turns
 * each key into its label resource. The sheet keeps draft choices in saveable local state, seeded
 * from the sort and descending parameters. Tapping rows changes only these drafts. The caller
 * receives them only through apply when the button is pressed, while dismissing or the close icon
 * calls close and drops them. SortChoice draws every selectable row, for the key list and the
 * direction list alike.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.ScheduleSort

/**
 * The when is exhaustive with no else branch, so a new ScheduleSort entry will not compile until
 * it gets a label here and a glyph in the sheet below.
 */
fun scheduleSortLabel(sort: ScheduleSort): Int {
    return when (sort) {
        ScheduleSort.CREATED -> R.string.schedule_sort_created
        ScheduleSort.DUE -> R.string.schedule_sort_due
        ScheduleSort.ROOM -> R.string.schedule_sort_room
        ScheduleSort.TITLE -> R.string.schedule_sort_title
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleSortSheet(
    sort: ScheduleSort,
    descending: Boolean,
    options: List<ScheduleSort> = ScheduleSort.entries,
    close: () -> Unit,
    apply: (ScheduleSort, Boolean) -> Unit,
) {
    // The parameters only seed these values on first composition, and later changes to sort or
    // descending do not reset them. rememberSaveable keeps the drafts across configuration changes
    // while the sheet is open.
    var choice by rememberSaveable { mutableStateOf(sort) }
    var descendingChoice by rememberSaveable { mutableStateOf(descending) }

    // skipPartiallyExpanded opens the sheet straight to full height. Swiping it away or tapping
    // outside calls close, never apply.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 760.dp)
                .padding(horizontal = 22.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.schedule_sort_settings),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                IconButton(close) { AppIcon(AppGlyph.CLOSE, stringResource(R.string.common_close)) }
            }
            // weight with fill = false lets this middle section shrink and scroll once the content
            // is taller than the 760dp cap, so the header and apply button stay visible. When the
            // content is short, the section does not stretch to fill space.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.schedule_sort_by),
                    color = muted,
                    style = MaterialTheme.typography.labelLarge,
                )
                TidyCard {
                    // options defaults to every entry, and a caller may pass a subset. If the
                    // incoming sort is not in the list, no key row shows a check, and apply
                    // returns that sort unchanged unless a row is tapped.
                    options.forEach { option ->
                        SortChoice(
                            stringResource(scheduleSortLabel(option)),
                            choice == option,
                            when (option) {
                                ScheduleSort.CREATED -> AppGlyph.CALENDAR
                                ScheduleSort.DUE -> AppGlyph.TIMER
                                ScheduleSort.ROOM -> AppGlyph.ROOMS
                                ScheduleSort.TITLE -> AppGlyph.CLEAN
                            },
                        ) { choice = option }
                    }
                }
                // This reads the draft rather than the sort parameter, so the caption appears or
                // disappears as soon as another key row is tapped.
                if (choice == ScheduleSort.CREATED) {
                    Caption(stringResource(R.string.schedule_sort_unknown))
                }
                Text(
                    stringResource(R.string.schedule_sort_order),
                    color = muted,
                    style = MaterialTheme.typography.labelLarge,
                )
                // For ROOM and TITLE the order rows read A–Z and Z–A. Otherwise they read oldest
                // and newest. Either way, descendingChoice = true is the second row, so Z–A stores
                // true.
                val alphabetical = choice == ScheduleSort.ROOM || choice == ScheduleSort.TITLE
                TidyCard {
                    // Both direction rows come from one boolean, so exactly one of them is
                    // checked. Changing the key keeps the direction. For example, TITLE with Z–A
                    // chosen and then DUE tapped shows newest as selected.
                    SortChoice(
                        stringResource(
                            if (alphabetical) R.string.schedule_sort_az else R.string.schedule_sort_oldest,
                        ),
                        !descendingChoice,
                    ) {
                        descendingChoice = false
                    }
                    SortChoice(
                        stringResource(
                            if (alphabetical) R.string.schedule_sort_za else R.string.schedule_sort_newest,
                        ),
                        descendingChoice,
                    ) {
                        descendingChoice = true
                    }
                }
            }
            // Only apply is called here. The sheet never calls close on this path, so hiding it
            // after apply is up to the caller.
            AppButton({ apply(choice, descendingChoice) }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.schedule_sort_apply))
            }
        }
    }
}

/**
 * Draws one full-width selectable row with a minimum height of 48dp. The leading glyph is optional
 * and is left out for the direction rows. A trailing check icon appears only when the row is
 * selected. Both icons pass a null description, so the label text is the row's only spoken
 * content.
 */
@Composable
fun SortChoice(label: String, selected: Boolean, glyph: AppGlyph? = null, choose: () -> Unit) {
    Surface(
        selected = selected,
        onClick = choose,
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (glyph != null) {
                AppIcon(glyph, null, Modifier.size(22.dp), purple)
            }
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            if (selected) {
                AppIcon(AppGlyph.CHECK, null, Modifier.size(22.dp), purple)
            }
        }
    }
}
