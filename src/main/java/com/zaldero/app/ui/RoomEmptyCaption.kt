package com.zaldero.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.UiState

@Suppress("ParameterNaming")
internal class RoomEmptyCaption(
    private val uiState: State<UiState>,
    private val displayedRoom: String,
) {
    /**
     * Scans every task in uiState, not only the displayed ones. A room counts as non-empty only
     * when a task's room string exactly equals displayedRoom.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A room with tasks that are merely not available yet gets a different caption than an empty room.
        val roomHasTasks = uiState.value.tasks.any { it.room == displayedRoom }
        Caption(
            if (roomHasTasks) {
                stringResource(R.string.no_available_tasks)
            } else {
                stringResource(R.string.room_empty)
            },
        )
    }
}
