/*
 * Turns a task's repeat count and unit into localized text and provides the form row used to edit
 * them. The text helpers map unit strings to string or plural resources, falling back to a default
 * when the unit is unknown. RepeatPicker shows a digit-only count field next to a button that
 * opens a bottom sheet holding a snapping wheel of the units in repeatUnits. The wheel's selection
 * is never stored; it is derived from the scroll position. It reaches the caller through
 * changeUnit only when Save is pressed, while count edits go through changeCount on every
 * keystroke.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.repeatUnits
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Any unit string not listed falls back to the days label, so unexpected values still render a
 * name.
 */
@Composable
fun repeatUnitName(unit: String) = stringResource(
    when (unit) {
        "days" -> R.string.repeat_unit_days
        "weeks" -> R.string.repeat_unit_weeks
        "months" -> R.string.repeat_unit_months
        "years" -> R.string.repeat_unit_years
        "hours" -> R.string.repeat_unit_hours
        else -> R.string.repeat_unit_days
    }
)

@Composable
fun repeatText(task: Task) = repeatText(task.frequency, task.repeatUnit)

/**
 * The branches are checked in order, so "once" wins before any frequency logic, and a daily repeat
 * gets its own fixed wording instead of the plural form. Every unit other than "once", "days",
 * "weeks", "months" and "hours" ends at repeat_years; for example, frequency 3 with "weeks" picks
 * repeat_weeks.
 */
@Composable
fun repeatText(frequency: Int, unit: String): String = when {
    unit == "once" -> stringResource(R.string.task_one_time)
    unit == "days" -> if (frequency == 1) {
        stringResource(R.string.repeat_daily)
    } else {
        // The frequency is passed twice: first to choose the plural form, then as the format
        // argument filling the number in the text.
        pluralStringResource(R.plurals.repeat_days, frequency, frequency)
    }
    else -> {
        val resource = when (unit) {
            "weeks" -> R.plurals.repeat_weeks
            "months" -> R.plurals.repeat_months
            "hours" -> R.plurals.repeat_hours
            else -> R.plurals.repeat_years
        }
        pluralStringResource(resource, frequency, frequency)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RepeatPicker(
    count: String,
    unit: String,
    changeCount: (String) -> Unit,
    changeUnit: (String) -> Unit,
) {
    var dialog by remember { mutableStateOf(false) }
    val unitLabel = stringResource(R.string.repeat_unit_choose)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(R.string.repeat_interval),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keep only digits, at most three of them
            val safeCount = remember(changeCount) {
                { value: String -> changeCount(value.filter(Char::isDigit).take(3)) }
            }
            // The count is still forwarded when it is out of range and only flagged here. An empty
            // field, "0" or "400" all show an error, because the filter allows up to 999.
            val valid = count.toIntOrNull()?.let { it in 1..365 } == true
            AppTextField(
                count,
                safeCount,
                Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .fillMaxHeight(),
                isError = !valid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            AppSecondaryButton(
                { dialog = true },
                Modifier
                    .weight(1.35f)
                    .heightIn(min = 56.dp)
                    .fillMaxHeight()
                    .semantics { contentDescription = unitLabel },
            ) {
                Text(repeatUnitName(unit), Modifier.weight(1f))
                Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null)
            }
        }
    }

    if (dialog) {
        // The list first shows the current unit as its first visible item. With the 112dp top
        // padding, that puts it exactly in the centered band: 280dp viewport, item from 112 to
        // 168, middle at 140.
        val listState = rememberLazyListState(repeatUnits.indexOf(unit))
        val scope = rememberCoroutineScope()
        // The item closest to the middle of the viewport is the selected one
        val selectedIndex by remember {
            derivedStateOf {
                val info = listState.layoutInfo
                // The viewport offsets share a coordinate space with the item offsets, so this
                // midpoint can be compared directly with each item's midpoint. derivedStateOf
                // reads layoutInfo on every scroll frame, but it recomposes readers only when the
                // resulting index changes.
                val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
                info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) }?.index
                    ?: repeatUnits.indexOf(unit)
            }
        }
        ModalBottomSheet(
            onDismissRequest = { dialog = false },
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Text(
                unitLabel,
                Modifier.padding(horizontal = 24.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A 56dp highlight band centered in the 280dp box and drawn before the list, so it
                // sits behind the item that is treated as selected.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(lilac, RoundedCornerShape(18.dp)),
                )
                // The vertical padding of 112dp equals (280 − 56) / 2, which lets even the first
                // and last unit scroll into the middle band. Snap flinging makes each fling settle
                // with a whole item centered.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 112.dp),
                    flingBehavior = rememberSnapFlingBehavior(listState),
                ) {
                    itemsIndexed(repeatUnits) { index, item ->
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                                .clickable { scope.launch { listState.animateScrollToItem(index) } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                repeatUnitName(item),
                                style = if (index == selectedIndex) {
                                    MaterialTheme.typography.titleMedium
                                } else {
                                    MaterialTheme.typography.bodyLarge
                                },
                            )
                        }
                    }
                }
            }
            AppButton(
                {
                    // This is the only place the unit changes. Dismissing the sheet by swiping or
                    // tapping outside discards the choice, and pressing Save mid-fling commits
                    // whichever item is nearest the center at that moment.
                    changeUnit(repeatUnits[selectedIndex])
                    dialog = false
                },
                Modifier
                    .navigationBarsPadding()
                    .fillMaxWidth()
                    .padding(24.dp)
                    .heightIn(min = 54.dp),
            ) {
                Text(stringResource(R.string.action_save))
            }
        }
    }
}
