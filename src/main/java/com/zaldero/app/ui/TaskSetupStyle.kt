/*
 * Composable building blocks for a task setup screen. TaskSetupPanel draws a tinted, rounded card
 * with an icon-and-title header and then runs the caller's content inside its column.
 * TaskDirtControl uses that panel for a dirt-level picker: a coloured percentage readout, a 0–100
 * slider that reports changes through update, and labels for the two ends of the range. The flag
 * homelyDark picks between paired shades.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import kotlin.math.roundToInt

@Composable
fun TaskSetupPanel(
    glyph: AppGlyph,
    title: String,
    tint: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    // The background gradient runs from the tint at low alpha into the surface colour at 75%
    // alpha. Background and border share the same 24dp shape, so their corners line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(tint.copy(alpha = if (homelyDark) 0.16f else 0.13f), MaterialTheme.colorScheme.surface.copy(alpha = 0.75f))
                ),
                RoundedCornerShape(24.dp)
            )
            .border(1.dp, tint.copy(alpha = 0.25f), RoundedCornerShape(24.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.size(32.dp).background(tint.copy(alpha = 0.22f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The null description leaves the icon without its own accessibility label. It
                // takes the ambient content colour rather than the tint, so only the 32dp badge
                // behind it is tinted.
                AppIcon(glyph, null, Modifier.size(19.dp), LocalContentColor.current)
            }
            // Weight 1 lets the title fill the width left after the badge and spacing, so long
            // titles wrap instead of pushing past the card.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        }
        // Content runs in the column's scope, so each child the caller emits gets the same 12dp
        // spacing as the header.
        content()
    }
}

@Composable
fun TaskDirtControl(dirt: Float, update: (Float) -> Unit) {
    // Accent colour moves from green through amber to red as the dirt level rises.
    val color = when {
        // Bands are inclusive at the top: 30 is green, 70 is still amber, and 80 is red.
        dirt <= 30f -> Color(if (homelyDark) 0xFF9ADAC3 else 0xFF38785F)
        dirt <= 70f -> Color(if (homelyDark) 0xFFF1CE8F else 0xFF93601F)
        else -> Color(if (homelyDark) 0xFFF5B1A7 else 0xFFAD5149)
    }
    // The readout rounds to a whole percent, so 44.6 shows as 45.
    val label = stringResource(R.string.dirt_percent, dirt.roundToInt())
    // The panel tint is fixed; only the readout and slider follow the dirt band.
    TaskSetupPanel(AppGlyph.CLEAN, stringResource(R.string.dirt_title), Color(0xFF95CDB8)) {
        Surface(shape = RoundedCornerShape(14.dp), color = color.copy(alpha = 0.12f)) {
            Text(label, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = color, style = MaterialTheme.typography.titleMedium)
        }
        // With nine steps over 0 to 100 the slider snaps to eleven stops, 10 apart. It reuses the
        // readout text as its accessibility description.
        Slider(
            value = dirt,
            onValueChange = update,
            valueRange = 0f..100f,
            steps = 9,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
            colors = SliderDefaults.colors(thumbColor = color, activeTrackColor = color, inactiveTrackColor = color.copy(alpha = 0.16f))
        )
        // These labels sit under the slider's two ends, for 0 and 100.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.dirt_clean), style = MaterialTheme.typography.bodySmall, color = muted)
            Text(stringResource(R.string.dirt_heavy), style = MaterialTheme.typography.bodySmall, color = muted)
        }
    }
}
