/*
 * Shows the room's name in purple, right-aligned, or the label_room resource text when the room is
 * null.
 */
package com.zaldero.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.zaldero.app.R
import com.zaldero.app.domain.TidyRoom

@Composable
internal fun RoomNameText(room: TidyRoom?) {
    Text(room?.let { roomName(it) } ?: stringResource(R.string.label_room), color = purple, textAlign = TextAlign.End)
}
