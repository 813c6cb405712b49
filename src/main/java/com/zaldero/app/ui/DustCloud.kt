/*
 * Draws a tinted cloud behind any content: ten overlapping elliptical puffs filled with one shared
 * radial gradient, then faint light and dark specks kept inside a central ellipse. All shapes and
 * dots are built once per cache pass of drawWithCache from fractions of the current size, and the
 * draw lambda only replays them.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import kotlin.random.Random

@Composable
fun DustCloud(tone: Color, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = modifier.drawWithCache {
            // The fixed seed puts the dots at the same relative spots each time the cache is
            // rebuilt, for example after a resize, so the grain does not jump between passes.
            val rng = Random(73)
            // Each particle: position, radius, alpha.
            val particles = List(170) {
                // The radius is 0.2 to 0.85 dp turned into pixels by density, and the alpha runs
                // from 0.04 to 0.16.
                Triple(
                    Offset(rng.nextFloat() * size.width, rng.nextFloat() * size.height),
                    (0.2f + rng.nextFloat() * 0.65f) * density,
                    0.04f + rng.nextFloat() * 0.12f,
                )
            }
            // Each puff: center x, center y, radius x, radius y as fractions of the size.
            val cloudCenters = listOf(
                floatArrayOf(0.50f, 0.52f, 0.44f, 0.42f),
                floatArrayOf(0.16f, 0.51f, 0.16f, 0.27f),
                floatArrayOf(0.24f, 0.29f, 0.19f, 0.27f),
                floatArrayOf(0.40f, 0.23f, 0.20f, 0.23f),
                floatArrayOf(0.60f, 0.24f, 0.20f, 0.24f),
                floatArrayOf(0.77f, 0.31f, 0.18f, 0.26f),
                floatArrayOf(0.85f, 0.51f, 0.15f, 0.28f),
                floatArrayOf(0.72f, 0.74f, 0.20f, 0.24f),
                floatArrayOf(0.50f, 0.78f, 0.22f, 0.22f),
                floatArrayOf(0.28f, 0.73f, 0.20f, 0.24f),
            )
            // The gradient is defined on a unit circle at the origin, so one brush serves every
            // puff and the transform below stretches it. The centre is the tone moved 12% toward
            // white, and it fades to fully transparent at the rim so that neighbouring puffs
            // blend.
            val cloud = Brush.radialGradient(
                0.00f to lerp(tone, Color.White, 0.12f),
                0.52f to tone,
                0.78f to tone.copy(alpha = 0.96f),
                0.91f to tone.copy(alpha = 0.52f),
                1.00f to tone.copy(alpha = 0f),
                center = Offset.Zero,
                radius = 1f,
            )
            onDrawBehind {
                cloudCenters.forEach {
                    // Unit circle stretched into an ellipse for each puff.
                    withTransform({
                        // Translating first and then scaling about the new origin turns the unit
                        // circle into an ellipse centred on the puff. On a 400 by 200 box, the
                        // first puff sits at (200, 104) with radii of 176 and 84.
                        translate(it[0] * size.width, it[1] * size.height)
                        scale(it[2] * size.width, it[3] * size.height, Offset.Zero)
                    }) { drawCircle(brush = cloud, radius = 1f, center = Offset.Zero) }
                }
                // The dots are drawn after the puffs, so they sit on top.
                particles.forEachIndexed { index, (center, radius, alpha) ->
                    // Only draw particles inside the central ellipse.
                    val u = (center.x / size.width - .5f) / .47f
                    val v = (center.y / size.height - .5f) / .45f
                    if (u * u + v * v < 1f) {
                        // Every third dot is white at its own alpha, and the rest are black at 40%
                        // of it.
                        drawCircle(
                            color = if (index % 3 == 0) Color.White.copy(alpha = alpha) else Color.Black.copy(alpha = alpha * .4f),
                            radius = radius,
                            center = center,
                        )
                    }
                }
            }
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
