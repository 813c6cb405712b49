package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/** True only in the deep night mode, never in light. Derived from the real background. */
val homelyDark: Boolean @Composable get() = background.luminance() < 0.3f

/** A saturated violet gradient. Identical in light & dark. */
val accentBrush: Brush @Composable get() = Brush.linearGradient(
    listOf(Color(0xFFBA8BEA), Color(0xFF9854D9), Color(0xFF8035CB)),
)

/** Surface fill: pale lavender (light) or deep plum (night). */
val panelBrush: Brush @Composable get() {
    val dark = homelyDark
    return if (dark) Brush.linearGradient(
        // Deep plum, not black.
        listOf(Color(0xFF49305F), Color(0xFF30203F), Color(0xFF21192F)),
    ) else Brush.linearGradient(
        listOf(Color(0xFFFAF4FF), Color(0xFFF4E9FC), Color(0xFFEBDDF7)),
    )
}

/** A soft tinted "wave" filling the lower part of a metric/stat tile, rising towards the right. */
@Composable
fun Modifier.metricWave(): Modifier {
    // Night mode doubles the alpha so the wave stays visible against the deep plum fill.
    val tint = purple.copy(alpha = if (homelyDark) 0.18f else 0.09f)
    return drawBehind {
        // For a 100px-high tile the edge starts at y=94 on the left and rises to y=43 on the
        // right. The path closes along the bottom edge.
        val path = Path().apply {
            moveTo(0f, size.height * 0.94f)
            cubicTo(
                0.45f * size.width, 0.95f * size.height,
                0.6f * size.width, 0.39f * size.height,
                size.width, size.height * 0.43f,
            )
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        // Fades from transparent at top-left to full tint at bottom-right, so the wave strengthens
        // rightwards.
        drawPath(
            path,
            Brush.linearGradient(
                listOf(tint.copy(alpha = 0f), tint),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
        )
    }
}

/** Card surface: soft shadow, subtle border, clipped to its shape. Never pure black fill. */
@Composable
fun Modifier.homelyPanel(
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(26.dp),
    highlighted: Boolean = false,
): Modifier {
    val dark = homelyDark
    // A highlighted panel only gets a stronger border alpha.
    val border = if (dark) Color(0xFFC891F0).copy(alpha = if (highlighted) 0.55f else 0.28f)
    else Color(0xFFD9C9E7).copy(alpha = if (highlighted) 0.8f else 0.45f)
    // Shadow comes before clip, since clipping first would cut the shadow away. Clip precedes the
    // fill so the gradient follows the rounded corners, and the border is drawn last so it sits on
    // top.
    return this
        .shadow(
            elevation = 8.dp,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = 0.12f),
            spotColor = Color.Black.copy(alpha = 0.10f),
        )
        .clip(shape)
        .background(panelBrush)
        .border(1.dp, border, shape)
}

/** Plain theme-background backdrop for a screen. */
@Composable
fun Modifier.homelyBackdrop(): Modifier {
    return this.background(background)
}
