/*
 * Shows a scrollable column of room buttons for picking a room, sharing the selected id and the
 * picker's open flag with the caller through two mutable states. When an add callback is given,
 * the column also offers one catalog preset for each icon no existing room uses. Tapping an
 * existing room selects it and closes the picker. Tapping a preset asks the caller to create the
 * room and selects the id reported back.
 */
package com.zaldero.app.ui
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.presetRoom
import com.zaldero.app.domain.roomIcons

@Composable
internal fun RoomButtonsColumn(
    rooms: List<TidyRoom>,
    addRoom: ((String, (String) -> Unit) -> Unit)?,
    roomId: MutableState<String?>,
    roomPicker: MutableState<Boolean>,
    enabled: Boolean,
) {
    // The height cap and scroll make long room lists scroll inside 440dp rather than grow the
    // column.
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The empty caption appears only when nothing can be added, since otherwise the presets
        // fill the list.
        if (rooms.isEmpty() && addRoom == null) {
            Caption(stringResource(R.string.composer_no_room))
        }

        // When rooms can be added, offer a catalog preset for every icon no room uses yet.
        val visibleRooms =
            remember(rooms, addRoom != null) {
                if (addRoom == null) {
                    rooms
                } else {
                    // If roomIcons holds three icons and one room uses the second, the list is
                    // that room followed by presets for the first and third icons.
                    val unusedIcons =
                        roomIcons.filter { icon ->
                            rooms.none { it.icon == icon }
                        }
                    rooms + unusedIcons.map { icon ->
                        presetRoom("catalog-$icon", icon)
                    }
                }
            }
        visibleRooms.forEach { room ->
            val onClick: () -> Unit =
                remember(rooms, room, addRoom, roomId, roomPicker) {
                    {
                        // Membership is checked against rooms, not visibleRooms, so only presets
                        // reach the add branch.
                        when {
                            rooms.any { it.id == room.id } -> roomId.selectRoom(roomPicker, room.id)
                            // Selection waits for addRoom to call back with the new id, so the
                            // picker stays open until then.
                            addRoom != null -> addRoom(room.icon) { newRoomId -> roomId.selectRoom(roomPicker, newRoomId) }
                        }
                    }
                }
            AppSecondaryButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) {
                RoomButtonContent(room, roomId)
            }
        }
    }
}

/** Chooses the room and closes the picker. */
private fun MutableState<String?>.selectRoom(roomPicker: MutableState<Boolean>, id: String) {
    value = id
    roomPicker.value = false
}

@Composable
private fun RowScope.RoomButtonContent(room: TidyRoom, roomId: MutableState<String?>) {
    Text(roomName(room), Modifier.weight(1f))
    // Reading roomId.value here redraws this content when the selection changes, moving the check
    // mark.
    if (roomId.value == room.id) AppIcon(AppGlyph.CHECK, null, Modifier.size(20.dp), purple)
}
