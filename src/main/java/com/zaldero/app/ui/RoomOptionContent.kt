/*
 * Draws one room choice as a 146dp-tall card: the room illustration fills the box, a gradient
 * scrim fades its lower part into a solid colour, a selection mark sits at the top right and the
 * room name at the bottom left. The selected flag switches the scrim to lilac and the label to
 * purple.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RoomOptionContent(value: String, selected: Boolean) {
    Box(Modifier.fillMaxWidth().height(146.dp), contentAlignment = Alignment.TopStart) {
        RoomIllustration(value, Modifier.matchParentSize())
        val bottomScrim = if (selected) lilac else MaterialTheme.colorScheme.surface
        // The scrim is transparent over the top 55% of the height and then blends to the scrim
        // colour at 96% alpha at the bottom edge, so the label stays readable over the picture.
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0f to Color.Transparent, .55f to Color.Transparent, 1f to bottomScrim.copy(alpha = .96f))))
        AppSelectionMark(selected, Modifier.align(Alignment.TopEnd).padding(10.dp).size(22.dp))
        Text(roomTypeName(value), Modifier.align(Alignment.BottomStart).padding(12.dp), color = if (selected) purple else MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
