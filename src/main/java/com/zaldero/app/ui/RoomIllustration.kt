package com.zaldero.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.roomIcons

import kotlin.math.roundToInt

// Known room kinds are drawn from a 4x4 atlas; unknown kinds fall back to line art.
@Composable
fun RoomIllustration(kind: String, modifier: Modifier = Modifier, captionSpace: Dp = 0.dp) {
    // A kind missing from roomIcons gives -1, which takes the line-art path.
    val index = roomIcons.indexOf(kind)
    if (index < 0) {
        RoomLineIllustration(kind, modifier, captionSpace)
        return
    }
    val atlas = ImageBitmap.imageResource(R.drawable.room_storybook_interiors)
    val surface = MaterialTheme.colorScheme.surface
    // Dark theme gets a stronger veil to mute the artwork against the surface.
    val veil = if (homelyDark) .15f else .025f
    // Keys cover every value the lambda reads, so a change of theme, bitmap, tile or caption space
    // rebuilds it.
    val draw: DrawScope.() -> Unit = remember<DrawScope.() -> Unit>(captionSpace, surface, atlas, index, veil) {
        {
            drawRect(surface)
            val frameWidth = atlas.width / 4
            val frameHeight = atlas.height / 4
            // Crop the tile to the canvas aspect ratio, keeping it centred.
            val targetAspect = size.width / size.height.coerceAtLeast(1f)
            val tileAspect = frameWidth.toFloat() / frameHeight
            // E.g. a 1600x1200 atlas gives 400x300 tiles; on a 200x400 canvas the aspect is .5, so
            // 150x300 is sampled, starting 125px into the tile.
            val croppedWidth = if (targetAspect < tileAspect) (frameHeight * targetAspect).roundToInt().coerceIn(1, frameWidth) else frameWidth
            val croppedHeight = if (targetAspect > tileAspect) (frameWidth / targetAspect).roundToInt().coerceIn(1, frameHeight) else frameHeight
            val source = IntOffset((index % 4) * frameWidth + (frameWidth - croppedWidth) / 2, (index / 4) * frameHeight + (frameHeight - croppedHeight) / 2)
            val sampleSize = IntSize(croppedWidth, croppedHeight)
            // The destination is at least 1px per side, even on an empty canvas.
            drawImage(atlas, source, sampleSize, dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)))
            drawRect(surface.copy(alpha = veil))
            // Fade the lower part into the surface so a caption stays readable.
            if (captionSpace > 0.dp) {
                val clear = surface.copy(alpha = 0f)
                // Stays clear for the top 40%, reaches 88% at 72% and is solid surface at the
                // bottom.
                drawRect(brush = Brush.verticalGradient(0f to clear, .4f to clear, .72f to surface.copy(alpha = .88f), 1f to surface))
            }
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}
