/*
 * Draws a 24dp round checkbox inside a 48dp touch target that reports when a task is completed but
 * never when it is un-completed. The checked flag drives three animations: the fill color, how
 * much of the check mark is drawn, and a short scale pop. When animations is false, all three are
 * replaced by instant snaps. The circle shows a new state only once the caller passes a changed
 * checked value.
 */
package com.zaldero.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun TaskCompletionCircle(
    checked: Boolean,
    enabled: Boolean,
    description: String,
    animations: Boolean = true,
    complete: () -> Unit,
) {
    val color by animateColorAsState(
        targetValue = if (checked) purple else MaterialTheme.colorScheme.outline,
        animationSpec = if (animations) tween(160) else snap(),
        label = "task-circle",
    )
    // Progress of the check stroke from 0 to 1. It is read only in the checked branch below, so
    // the stroke draws in when checking but is never seen shrinking when unchecking.
    val mark by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = if (animations) tween(180) else snap(),
        label = "task-check",
    )
    val scale = remember { Animatable(1f) }
    // Keyed on both inputs, so a new checked value restarts the effect and cancels any pop still
    // running.
    LaunchedEffect(checked, animations) {
        if (checked && animations) {
            // Pop sequence: shrink to 0.8 at once, overshoot to 1.18 in 100 ms, then settle to 1
            // in 160 ms.
            scale.snapTo(0.8f)
            scale.animateTo(1.18f, tween(100))
            scale.animateTo(1f, tween(160))
        } else {
            // Resets the scale so a pop interrupted by unchecking, or by turning animations off,
            // does not leave the circle enlarged or shrunk.
            scale.snapTo(1f)
        }
    }
    val checkColor = MaterialTheme.colorScheme.onPrimary
    Box(
        Modifier
            .size(48.dp)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { if (it) complete() },
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier
                .size(24.dp)
                .graphicsLayer {
                    // Reading scale inside the graphicsLayer block updates only the layer each
                    // frame instead of recomposing the Box.
                    scaleX = scale.value
                    scaleY = scale.value
                },
        ) {
            // For the 24dp canvas this gives 12dp - 1.5dp = 10.5dp, so the 1.8dp outline, centered
            // on that radius, reaches 11.4dp and stays inside the canvas.
            val radius = size.minDimension / 2f - 1.5.dp.toPx()
            if (checked) {
                drawCircle(color = color, radius = radius)
                val path = Path().apply {
                    // The check mark's corners are fractions of the canvas size, so the shape
                    // scales with it.
                    moveTo(size.width * 0.28f, size.height * 0.51f)
                    lineTo(size.width * 0.44f, size.height * 0.67f)
                    lineTo(size.width * 0.73f, size.height * 0.35f)
                }
                val measure = PathMeasure().apply { setPath(path, forceClosed = false) }
                val visible = Path()
                // Copies the first length × mark of the path into visible; at mark 0.5 only the
                // first half of the stroke appears. Passing true starts the segment with a moveTo.
                measure.getSegment(0f, measure.length * mark, visible, true)
                drawPath(
                    path = visible,
                    color = checkColor,
                    style = Stroke(
                        width = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            } else {
                drawCircle(
                    color = color,
                    radius = radius,
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(width = 1.8.dp.toPx()),
                )
            }
        }
    }
}
