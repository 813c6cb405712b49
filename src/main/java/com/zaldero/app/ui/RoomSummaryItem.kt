/*
 * Renders the summary row above a room's task list, showing how many tasks the room has and the
 * current sort and direction. Tapping it opens the sort chooser and first clears any revealed
 * swipe row, so no row stays open while sorting.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zaldero.app.domain.ScheduleSort
import com.zaldero.app.domain.Task

@Suppress("ParameterNaming")
internal class RoomSummaryItem(
    private val roomTasks: List<Task>,
    private val roomSwipeOpenState: MutableState<String?>,
    private val roomTaskSortOpenState: MutableState<Boolean>,
    private val roomTaskSortState: MutableState<ScheduleSort>,
    private val roomTaskDescendingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Remembered against both states, so recomposition passes RoomTaskSummary the same
        // callback until either state object changes.
        val open = remember(roomSwipeOpenState, roomTaskSortOpenState) {
            {
                roomSwipeOpenState.value = null
                roomTaskSortOpenState.value = true
            }
        }

        RoomTaskSummary(
            count = roomTasks.size,
            sort = roomTaskSortState.value,
            descending = roomTaskDescendingState.value,
            choose = open,
        )
    }
}
