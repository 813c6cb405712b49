/*
 * Provides the shared animation pieces of a stepped learning flow in Jetpack Compose: a gate that
 * decides whether motion plays, a segmented progress bar, a direction-aware page transition, a
 * hint panel, a one-shot confetti burst and a step layout. The Boolean from learningMotionEnabled
 * fits the motion parameter of the other composables. The progress bar, transition and celebration
 * replace their tweens with snap, or skip drawing, when that flag is false. LearningStep composes
 * LearningHint itself, while the other pieces each hold their own animation state.
 */
package com.zaldero.app.ui

import android.database.ContentObserver
import android.content.ContentResolver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zaldero.app.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Motion is on only when requested, the system animator scale allows it and the lifecycle is at least STARTED.
@Composable
fun learningMotionEnabled(enabled: Boolean): Boolean {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // The first value is read synchronously so the very first frame already respects the setting;
    // keying on resolver resets it if the resolver instance changes.
    var systemEnabled by remember(resolver) { mutableStateOf(resolver.animationsAllowed()) }
    DisposableEffect(resolver) {
        // The observer's Handler runs on the main looper, so onChange writes the Compose state
        // from the main thread.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                systemEnabled = resolver.animationsAllowed()
            }
        }
        // Passing false means only this exact setting URI triggers onChange, not URIs beneath it.
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Unregistering here, on leaving composition or on a resolver change, keeps a stale
        // observer from writing into discarded state.
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    // Collecting the lifecycle state makes this recompose when the owner moves, so motion turns
    // off once the lifecycle falls back to CREATED after a stop.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow
        .collectAsState()
    return enabled && systemEnabled && lifecycleState.isAtLeast(Lifecycle.State.STARTED)
}

/**
 * A missing setting falls back to 1f and counts as allowed; only a scale of 0 (animations off in
 * system settings) returns false.
 */
private fun ContentResolver.animationsAllowed(): Boolean =
    Settings.Global.getFloat(this, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

/**
 * current is zero-based and total is the segment count; for current = 1 and total = 4 the label
 * gets 2 and 4, semantics report 0.5 and segments 0 and 1 are filled.
 */
@Composable
fun LearningProgress(current: Int, total: Int, motion: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.tutorial_step, current + 1, total),
            color = muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .progressSemantics((current + 1).toFloat() / total.toFloat()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each segment has its own animated fill, so advancing one step animates only the
            // segment whose target changed from 0 to 1.
            repeat(total) { index ->
                val fill by animateFloatAsState(
                    targetValue = if (index <= current) 1f else 0f,
                    animationSpec = if (motion) tween(320) else snap(),
                    label = "learning-progress-$index",
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(5.dp)
                        .background(lilac, RoundedCornerShape(4.dp)),
                ) {
                    // The inner box is sized by fill as a fraction of the track width, growing the
                    // accent bar from the left edge.
                    Box(
                        Modifier
                            .fillMaxWidth(fill)
                            .fillMaxHeight()
                            .background(accentBrush, RoundedCornerShape(4.dp)),
                    )
                }
            }
        }
    }
}

@Composable
fun LearningTransition(
    page: Int,
    motion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    // Without motion, both fades use snap, so pages swap instantly while still passing through
    // AnimatedContent; SizeTransform with clip keeps content inside the bounds while the size
    // changes.
    AnimatedContent(
        targetState = page,
        modifier = modifier,
        transitionSpec = {
            if (!motion) {
                (fadeIn(snap(), initialAlpha = 0f) togetherWith fadeOut(snap(), targetAlpha = 0f))
                    .using(SizeTransform(clip = true))
            } else {
                // Direction comes from comparing page numbers; with an 800 px wide page going
                // forward the new page starts 100 px to the right and the old one slides 80 px
                // left, and both signs flip going back.
                val forward = targetState > initialState
                (
                    (
                        fadeIn(tween(240, delayMillis = 40), initialAlpha = 0f) +
                            slideInHorizontally(tween(320, easing = FastOutSlowInEasing)) { size ->
                                size / 8 * if (forward) 1 else -1
                            } +
                            scaleIn(tween(320), initialScale = 0.98f)
                        ) togetherWith (
                        fadeOut(tween(140), targetAlpha = 0f) +
                            slideOutHorizontally(tween(240)) { size ->
                                -size / 10 * if (forward) 1 else -1
                            }
                        )
                    )
                    .using(SizeTransform(clip = true))
            }
        },
        contentAlignment = Alignment.TopStart,
        label = "learning-page",
    ) { target -> content(target) }
}

@Composable
fun LearningHint(text: String) {
    // The surface color is transparent, so the panel look comes only from the homelyPanel
    // modifier.
    Surface(
        modifier = Modifier.fillMaxWidth().homelyPanel(),
        color = Color.Transparent,
    ) {
        Text(
            text,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun LearningCelebration(
    motion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The burst starts at 1f so nothing is drawn before the effect runs and decides whether to
    // play.
    val burst = remember { Animatable(1f) }
    // Saved state keeps the burst from replaying after recreation once it has played.
    var shown by rememberSaveable { mutableStateOf(false) }
    // Keyed on motion: turning motion off mid-burst relaunches this effect, which cancels
    // animateTo and snaps to the finished value.
    LaunchedEffect(motion) {
        if (motion && !shown) {
            shown = true
            burst.snapTo(0f)
            burst.animateTo(1f, tween(1100, easing = LinearOutSlowInEasing))
        } else {
            burst.snapTo(1f)
        }
    }
    val purple = purple
    val mint = mint
    Box(modifier, contentAlignment = Alignment.Center) {
        content()
        // Drawing stops as soon as the burst reaches 1f, so the Canvas exists only during the
        // animation.
        if (motion && burst.value < 1f) {
            // One-shot confetti: 18 dots spread outward, drift down and fade as the burst progresses.
            Canvas(Modifier.matchParentSize()) {
                val progress = burst.value
                repeat(18) { part ->
                    val angle = part * PI * 2.0 / 18.0
                    // Dots sit 20 degrees apart; with a 300 px min dimension they move from 54 px
                    // out at the start to 180 px at the end.
                    val distance = size.minDimension * (0.18f + progress * 0.42f)
                    // The downward drift grows with progress squared, so dots fall slowly at first
                    // and reach 20 dp at the end.
                    val center = center + Offset(
                        cos(angle).toFloat() * distance,
                        sin(angle).toFloat() * distance + progress * progress * 20.dp.toPx(),
                    )
                    // part % 3 cycles the three colors, and alpha drops linearly from 1 to 0 with
                    // progress.
                    val color = listOf(purple, mint, Color(0xFFF1C66E))[part % 3]
                        .copy(alpha = (1f - progress).coerceIn(0f, 1f))
                    // Radius is 2, 3 or 4 dp by part % 3 and shrinks to 60 percent of that at the
                    // end.
                    drawCircle(
                        color = color,
                        radius = (1f - progress * 0.4f) * (part % 3 + 2).dp.toPx(),
                        center = center,
                    )
                }
            }
        }
    }
}

/**
 * One step of the earlier onboarding: title, prompt, the step's content and a button that moves on
 * while canContinue holds. nextLabel replaces the button text taken from next.
 */
@Composable
fun LearningStep(
    title: Int,
    prompt: Int,
    next: Int,
    canContinue: Boolean = true,
    motion: Boolean,
    onNext: () -> Unit,
    nextLabel: @Composable () -> Unit = { Text(stringResource(next)) },
    content: @Composable ColumnScope.() -> Unit,
) {
    // title, prompt and next are string resource ids resolved through stringResource.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
        LearningHint(stringResource(prompt))
        // The weighted column takes the height left after the title, hint and button and scrolls
        // on its own, so the button stays at the bottom however long the content is.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        AppButton(onNext, Modifier.fillMaxWidth(), enabled = canContinue) { nextLabel() }
    }
}
