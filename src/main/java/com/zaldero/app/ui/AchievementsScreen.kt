/*
 * Renders the achievements section: a hint, a heading with an unlocked-count badge, and a grid
 * with one card per achievement target. AchievementsContent computes the progress once for each
 * history and today pair, then hands it to AchievementCard along with each target's index. That
 * index is the shared key: it picks the target from achievementTargets and the name and accent
 * colour from the two private lists at the end, so those lists need an entry for every target.
 * Each card draws a layered medal, a thin progress bar and a status line, and exposes one merged
 * accessibility node.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.AchievementProgress
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.achievementProgress
import com.zaldero.app.domain.achievementTargets

@Composable
fun AchievementsContent(history: List<Win>, today: Long) {
    // remember is keyed on history and today, so achievementProgress runs again only when either
    // of them changes, not on every recomposition.
    val progress = remember(history, today) { achievementProgress(history, today) }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Caption(stringResource(R.string.achievements_hint))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.achievements_medals), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Surface(color = purple.copy(alpha = 0.12f), shape = RoundedCornerShape(14.dp)) {
                // Shows how many targets are unlocked out of the total number of targets, for
                // example 3 / 5.
                Text(
                    "${progress.unlocked} / ${achievementTargets.size}", Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    style = MaterialTheme.typography.labelLarge, color = purple
                )
            }
        }
        // BoxWithConstraints supplies the maxWidth that the column choice below depends on.
        BoxWithConstraints {
            // Single column on narrow screens or with large font scaling.
            val columns = if (maxWidth < 300.dp || LocalDensity.current.fontScale > 1.3f) 1 else 2
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Target indices are split into rows of the column count; with five targets and
                // two columns the rows are [0, 1], [2, 3] and [4].
                achievementTargets.indices.chunked(columns).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { index ->
                            AchievementCard(index, progress, Modifier.weight(1f))
                        }
                        // A short last row is padded with weighted spacers so its cards keep the
                        // same width as those in full rows; in the example above, row [4] gets one
                        // spacer.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Draws the card for the target at index; unlocked comes from progress.reached and drives the
 * border strength, the medal and star tints, the lock badge and the bottom line.
 */
@Composable
private fun AchievementCard(index: Int, progress: AchievementProgress, modifier: Modifier = Modifier) {
    val target = achievementTargets[index]
    val unlocked = progress.reached(target)
    val accent = achievementColors[index]
    val status = stringResource(if (unlocked) R.string.achievement_unlocked else R.string.achievement_locked)
    // The completed count is capped at the target, so with 12 completed and a target of 10 the
    // first format argument is 10, not 12.
    val value = stringResource(
        R.string.achievement_progress,
        progress.completed.coerceAtMost(target),
        target
    )
    val dark = homelyDark
    // mergeDescendants folds the card's texts into one accessibility node, and stateDescription
    // adds both status and progress, so screen readers hear the progress even when the visible
    // bottom line shows only the status.
    Surface(
        modifier.semantics(mergeDescendants = true) { stateDescription = "$status. $value" },
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, accent.copy(alpha = if (unlocked) 0.45f else 0.18f))
    ) {
        // The background gradient runs between two fixed shades picked by dark; the Surface itself
        // is transparent so only this gradient shows.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(if (dark) Color(0xFF292135) else Color(0xFFFCF9FF), if (dark) Color(0xFF1B1726) else Color(0xFFF2EDF8))))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The medal area is decorative, so its semantics are cleared; its boxes stack centred,
            // from the 110 dp glow through the 84 dp ring to the 64 dp medal.
            Box(Modifier.fillMaxWidth().height(112.dp).clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
                Box(Modifier.size(110.dp).background(Brush.radialGradient(listOf(accent.copy(alpha = 0.22f), accent.copy(alpha = 0.06f), Color.Transparent)), CircleShape))
                Box(Modifier.size(84.dp).border(1.dp, accent.copy(alpha = 0.2f), CircleShape).background(accent.copy(alpha = 0.06f), CircleShape))
                Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        painterResource(R.drawable.ic_achievement_medal), null,
                        tint = accent.copy(alpha = if (unlocked) 1f else 0.5f), modifier = Modifier.fillMaxSize()
                    )
                    // The star sits on the medal, raised 4 dp, white when unlocked and a faded
                    // accent otherwise.
                    Icon(
                        painterResource(R.drawable.ic_achievement_star),
                        null,
                        tint = if (unlocked) Color.White else accent.copy(alpha = 0.65f),
                        modifier = Modifier.offset(y = (-4).dp).size(24.dp)
                    )
                }
                // Locked cards get a lock badge shifted 30 dp right and 28 dp down from the
                // centre, which places it over the medal's lower-right edge.
                if (!unlocked) {
                    Box(
                        Modifier.offset(x = 30.dp, y = 28.dp).size(28.dp)
                            .background(if (dark) Color(0xFF30263D) else Color(0xFFF5EDFC), CircleShape)
                            .border(1.dp, accent.copy(alpha = 0.35f), CircleShape), contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_achievement_lock), null,
                            tint = accent, modifier = Modifier.size(13.dp)
                        )
                    }
                }
            }
            Box(Modifier.fillMaxWidth().heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(achievementNames[index]), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
            }
            // The target is passed both as the plural quantity and as the format argument.
            Text(pluralStringResource(R.plurals.achievement_tasks, target, target), style = MaterialTheme.typography.bodySmall, color = muted, textAlign = TextAlign.Center)
            Spacer(Modifier.height(2.dp))
            // The 4 dp track is hidden from accessibility because the card's stateDescription
            // already carries the progress.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(accent.copy(alpha = 0.12f)).clearAndSetSemantics {}) {
                // The fill width is completed divided by target, clamped to 0..1: 7 of 10 fills 70
                // percent, and 15 of 10 stays at full width.
                Box(
                    Modifier.fillMaxWidth((progress.completed.toFloat() / target).coerceIn(0f, 1f)).fillMaxHeight()
                        .background(Brush.horizontalGradient(listOf(accent.copy(alpha = 0.55f), accent)), CircleShape)
                )
            }
            // Unlocked cards show only the status, while locked ones show the capped progress text
            // instead.
            Text(
                if (unlocked) status else value,
                style = MaterialTheme.typography.labelMedium,
                color = if (dark) accent else purple,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Indexed in step with achievementTargets, one name per target in the same order.
 */
private val achievementNames = listOf(
    R.string.achievement_first, R.string.achievement_energy,
    R.string.achievement_deep, R.string.achievement_master, R.string.achievement_legend
)
/**
 * Accent colours, also looked up by target index, so this list must have an entry for every index
 * in achievementTargets.
 */
private val achievementColors = listOf(
    Color(0xFFB68AED), Color(0xFF76C98C), Color(0xFF7D9BF2), Color(0xFF73CFC1), Color(0xFFDE83C5)
)
