/*
 * Renders one row of a looping number wheel inside a lazy list. The row wraps its list index by
 * count to get a two-digit label, and compares that index with the centered State to set its
 * colour, size, weight and opacity. Tapping an enabled row launches a scroll in the given scope
 * that animates the list to that row.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * count must be above zero, since each row takes its index modulo count.
 */
internal class ReminderWheelItem(
    private val count: Int,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val centered: State<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The wheel repeats its options, so the list index wraps around the option count.
        val value = index % count
        // Distance uses raw list indices, not wrapped values: with centered at 10, index 12 gives
        // distance 2 and so alpha 0.32.
        val distance = abs(index - centered.value)
        val selected = index == centered.value
        val textColor = when {
            selected -> purple
            else -> muted
        }
        // The click launches on scope because animateScrollToItem suspends; when enabled is false
        // the row ignores taps.
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = { scope.launch { list.animateScrollToItem(index) } },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label is zero-padded to two digits, so value 5 shows as 05.
            Text(
                text = "%02d".format(value),
                color = textColor,
                fontSize = if (selected) 26.sp else 22.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                // Items fade out the farther they are from the centered one.
                modifier = Modifier.graphicsLayer {
                    alpha = when (distance) {
                        0 -> 1f
                        1 -> 0.65f
                        else -> 0.32f
                    }
                },
            )
        }
    }
}
