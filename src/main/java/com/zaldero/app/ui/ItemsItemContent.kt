/*
 * Renders one row per room as a full-width AppSecondaryButton labelled with roomName(room).
 * ItemsItemContent looks up the room by index, builds a RoomTapAction remembered against its
 * inputs, and passes the enabled flag through unchanged. Tapping selects the room when rooms
 * already contains it, otherwise passes rooms and the room to addRoom.
 */
package com.zaldero.app.ui
import androidx.compose.material3.Text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zaldero.app.domain.TidyRoom

private class ItemsItemContent(
    private val items: List<TidyRoom>,
    private val rooms: List<TidyRoom>,
    private val selectRoom: (TidyRoom) -> Unit,
    private val addRoom: (List<TidyRoom>, TidyRoom) -> Unit,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val room = items[index]
        // Keying remember on these four values keeps the same click object across recompositions
        // until one of them changes, and enabled is not among the keys.
        val onClick = remember(rooms, room, selectRoom, addRoom) {
            RoomTapAction(rooms, selectRoom, room, addRoom)
        }
        AppSecondaryButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            RoomButtonLabel(room)
        }
    }
}

/** Picks an existing room directly; any other entry is created first by addRoom. */
private class RoomTapAction(
    private val rooms: List<TidyRoom>,
    private val selectRoom: (TidyRoom) -> Unit,
    private val room: TidyRoom,
    private val addRoom: (List<TidyRoom>, TidyRoom) -> Unit,
) : () -> Unit {
    override fun invoke() = if (room in rooms) selectRoom(room) else addRoom(rooms, room)
}

@Composable
private fun RoomButtonLabel(room: TidyRoom) {
    Text(roomName(room))
}
