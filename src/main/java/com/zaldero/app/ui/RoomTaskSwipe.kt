/*
 * Draws a task card that slides left under a horizontal drag to uncover Remove and Done buttons,
 * and slides fully off to the left once a completion is committed. RoomTaskSwipe keeps a pixel
 * target in remembered state and animates the drawn offset toward it. The progress fraction and
 * background colour come from that offset. Drag handlers, accessibility actions and the Done
 * button all commit through the same steps: set pending, move the target to full width and call
 * complete. Three effects then react to isOpen, completed and pending as the caller updates them.
 * SwipeAction draws each uncovered button.
 */
package com.zaldero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * content receives a tap handler; reveal runs when a drag starts and before complete in finish,
 * while close and open report the row being shut or asked to open.
 */
@Composable
fun RoomTaskSwipe(
    canComplete: Boolean,
    canDelete: Boolean,
    enabled: Boolean,
    completed: Boolean,
    animations: Boolean,
    isOpen: Boolean,
    reveal: () -> Unit,
    close: () -> Unit,
    open: () -> Unit,
    complete: () -> Unit,
    delete: () -> Unit,
    unavailableReason: String? = null,
    content: @Composable (() -> Unit) -> Unit
) {
    var width by remember { mutableIntStateOf(0) }
    // Offset in pixels that the card moves toward: 0 is shut, -width/2 shows the half-width action
    // row, and -width pushes the card fully off to the left.
    var target by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf(false) }
    // Holds the last completed value the effect saw, so a change from true back to false can be
    // told apart from a row that was never completed.
    var completionShown by remember { mutableStateOf(completed) }
    val haptics = LocalHapticFeedback.current

    // During a drag the offset snaps so the card tracks the finger exactly. Otherwise it eases
    // over 260 ms, and with animations off it always snaps.
    val animationSpec: AnimationSpec<Float> = if (!animations || dragging) snap() else tween(260, easing = FastOutSlowInEasing)
    val offset by animateFloatAsState(
        targetValue = target,
        animationSpec = animationSpec,
        label = "room-swipe"
    )
    // The pointerInput block and the effects capture values when they start; these wrappers let
    // them read the latest offset, completed flag and callbacks without restarting.
    val liveOffset by rememberUpdatedState(offset)
    val completedState by rememberUpdatedState(completed)
    val completeState by rememberUpdatedState(complete)
    val revealState by rememberUpdatedState(reveal)
    val doneLabel = stringResource(R.string.room_task_done)
    val removeLabel = stringResource(R.string.label_remove)
    // The fraction of the width that is uncovered, e.g. an offset of -280 on a 400 px card gives
    // 0.7; it is 0 until the width is measured.
    val progress = if (width > 0) (abs(offset) / width.toFloat()).coerceIn(0f, 1f) else 0f
    val completeThreshold = 0.65f
    val revealThreshold = 0.5f
    val success = Color(0xFF218261)
    val destructive = Color(0xFFB53E50)
    // The background turns green once completed, pending or dragged past 65%, e.g. beyond 260 px
    // on a 400 px card, and is red otherwise.
    val backgroundHighlight = completed || pending || progress > completeThreshold
    val highlight = if (backgroundHighlight) success else destructive
    val backgroundColor by animateColorAsState(
        targetValue = highlight,
        animationSpec = if (animations) tween(160) else snap(),
        label = "room-swipe-background"
    )

    // If the caller closes the row, the card slides back unless a completion is in flight or
    // finished, which both keep it fully off.
    LaunchedEffect(isOpen) {
        if (!isOpen && !pending && !completed) target = 0f
    }

    LaunchedEffect(completed, width) {
        if (completed) {
            // Rerun once the width is measured, so the card moves exactly one measured width to
            // the left; only a row seen completing gives the haptic.
            target = -width.toFloat()
            pending = false
            if (!completionShown) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        } else if (completionShown) {
            target = 0f
            pending = false
            close()
        }
        completionShown = completed
    }
    LaunchedEffect(pending) {
        if (pending) {
            // If the caller has not reported completion within 1.2 s, pending is cleared and the
            // card settles half open so the buttons show again; a change in pending cancels this
            // wait.
            delay(1200L)
            if (!completedState) {
                pending = false
                target = -width * revealThreshold
            }
        }
    }

    // Shared by the accessibility action and the Done button; the guard makes repeated calls
    // no-ops while disabled, pending or done.
    fun finish() {
        if (!enabled || !canComplete || pending || completed) return
        pending = true
        target = -width.toFloat()
        revealState()
        completeState()
    }

    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
                .onSizeChanged { width = it.width }
                .pointerInput(width, enabled, canComplete, completed, pending) {
                    // The block restarts whenever one of its keys changes; no gesture is handled
                    // while the row is disabled, completed or pending.
                    if (!enabled || completed || pending) return@pointerInput
                    // Each drag starts from the card's current offset and adds to it, clamped from
                    // -1.08 × width to 0, so the card never moves right of rest and can only
                    // slightly overshoot a full slide.
                    var accumulated = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragging = true; accumulated = liveOffset; revealState() },
                        onHorizontalDrag = { _, amount ->
                            accumulated = (accumulated + amount).coerceIn(-width * 1.08f, 0f)
                            target = accumulated
                        },
                        onDragEnd = {
                            dragging = false
                            val threshold = width * completeThreshold
                            if (canComplete && -accumulated >= threshold) {
                                // Reached when canComplete holds and the leftward drag is at least
                                // 65% of the width, e.g. 260 px on a 400 px card.
                                pending = true
                                target = -width.toFloat()
                                completeState()
                            } else if (abs(accumulated) >= width * 0.16f) {
                                // Drags of at least 16% of the width, 64 px of 400, settle half
                                // open; this includes long drags when completion is not allowed.
                                target = -width * revealThreshold
                            } else {
                                // Shorter drags snap shut and tell the caller the row is closed.
                                target = 0f
                                close()
                            }
                        },
                        onDragCancel = {
                            dragging = false
                            target = if (abs(liveOffset) >= width * 0.16f) -width * revealThreshold else 0f
                        }
                    )
                }
                .semantics {
                    // Rebuilt on every semantics pass; no actions are offered while disabled or
                    // pending.
                    customActions = buildList {
                        if (enabled && !pending) {
                            if (canComplete) add(CustomAccessibilityAction(doneLabel) { finish(); true })
                            if (canDelete) add(CustomAccessibilityAction(removeLabel) { delete(); true })
                        }
                    }
                }
        ) {
            // This background layer sits under the sliding content and fills the whole clipped
            // card.
            Box(Modifier.matchParentSize().background(backgroundColor)) {
                // The buttons exist only while the card has moved past 1% or the row is open, and
                // disappear once a completion is pending or done.
                if (!completed && !pending && (progress > 0.01f || isOpen)) {
                    // Fills the right half and fades after progress passes 0.5, e.g. alpha 0.5 at
                    // progress 0.7 and fully gone at 0.9.
                    Row(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .fillMaxWidth(revealThreshold)
                            .graphicsLayer { alpha = (1f - (progress - revealThreshold).coerceAtLeast(0f) * 2.5f).coerceIn(0f, 1f) }
                    ) {
                        SwipeAction(removeLabel, AppGlyph.TRASH, destructive, enabled && canDelete, Modifier.weight(1f), delete)
                        SwipeAction(doneLabel, AppGlyph.CHECK, success, enabled && canComplete, Modifier.weight(1f)) { finish() }
                    }
                }
                // Shown while waiting for the caller to confirm the completion.
                if (pending && !completed) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center).size(28.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                }
                // The check mark and label appear once the caller reports completion.
                androidx.compose.animation.AnimatedVisibility(
                    visible = completed,
                    modifier = Modifier.align(Alignment.Center),
                    enter = if (animations) {
                        scaleIn(animationSpec = tween(200, easing = FastOutSlowInEasing), initialScale = 0.78f) + fadeIn(animationSpec = tween(120))
                    } else {
                        fadeIn(animationSpec = snap())
                    }
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Surface(shape = CircleShape, color = Color.White) {
                            CompletionMark(success)
                        }
                        Text(doneLabel, color = Color.White, fontSize = 16.sp)
                    }
                }
            }
            // The offset is rounded to whole pixels; absoluteOffset ignores layout direction, so
            // the card moves left in right-to-left layouts too.
            Box(Modifier.fillMaxWidth().absoluteOffset { IntOffset(offset.roundToInt(), 0) }) {
                content {
                    // A tap on a card moved more than 1 px sends it back and closes the row; a tap
                    // at rest asks to open it unless a completion is pending.
                    if (abs(target) > 1f) {
                        target = 0f
                        close()
                    } else if (!pending) {
                        open()
                    }
                }
            }
        }
        // The reason appears below the card only when completion is not allowed and the row is
        // open or dragged at least a quarter of its width.
        if (!canComplete && !completed && (isOpen || progress >= 0.25f) && unavailableReason != null) {
            Text(
                unavailableReason,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun SwipeAction(
    label: String,
    glyph: AppGlyph,
    color: Color,
    enabled: Boolean,
    modifier: Modifier,
    action: () -> Unit
) {
    // A disabled button ignores clicks and switches to a fixed grey instead of its action colour.
    Surface(
        onClick = action,
        modifier = modifier.fillMaxHeight(),
        enabled = enabled,
        color = if (enabled) color else Color(0xFF51475D)
    ) {
        Column(
            Modifier.padding(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon has no content description because the text label below carries its
            // meaning.
            AppIcon(glyph, null, Modifier.size(24.dp), tint = Color.White)
            Spacer(Modifier.height(6.dp))
            Text(label, color = Color.White, fontSize = 12.sp)
        }
    }
}

/** The check drawn on the white disc once a swipe completion is confirmed. */
@Composable
private fun CompletionMark(color: Color) {
    AppIcon(AppGlyph.CHECK, null, Modifier.padding(4.dp).size(24.dp), tint = color)
}
