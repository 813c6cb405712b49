/*
 * Renders the detail screen of a cleaning challenge, either as an overview with per-group progress
 * cards or as the checklist of one shown group. ChallengeDetailsContent receives all its state as
 * constructor values and draws the screen when invoked. Tapping a group card writes that group's
 * id into the shared groupId state, and the scrolling body is keyed on that id, so the body is
 * rebuilt whenever it changes. Checked steps are strings of the form group id, colon, task key,
 * and the cards and the progress bar both count against the same checked set. Toggling a step is
 * left to the check callback, and the reset flag is handed to the header.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.ChallengeGroup
import com.zaldero.app.domain.CleaningChallenge
import com.zaldero.app.domain.challengeDaysLeft
import com.zaldero.app.domain.taskTemplates
import java.time.LocalDate

@Composable
internal fun BoxWithConstraintsScope.ChallengeGroupTiles(
    challenge: CleaningChallenge,
    groupId: MutableState<String?>,
    checked: Set<String>,
    palette: ChallengePalette,
) {
    // Narrow screens and large font scales get a single column of group cards.
    val singleColumn = maxWidth < 320.dp || LocalDensity.current.fontScale > 1.3f
    // Gives one column when singleColumn is set and two otherwise: for example, 360dp wide at font
    // scale 1.0 gives 2, while 300dp wide or font scale 1.5 gives 1.
    val columns = if (singleColumn) 1 else 2
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked leaves a shorter last row: five groups in two columns give rows of 2, 2 and 1,
        // and because each card has weight 1f, the lone last card spans the full row.
        challenge.groups.chunked(columns).forEach { rowGroups ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                rowGroups.forEach { group ->
                    // Checked entries are stored as "<groupId>:<taskKey>".
                    val done = group.taskKeys.count { checked.contains("${group.id}:$it") }
                    // A tap only writes the card's id into the caller-owned groupId, which the
                    // details body uses as part of its key.
                    Surface(
                        onClick = { groupId.value = group.id },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White.copy(alpha = 0.88f),
                    ) {
                        Text(
                            "$done/${group.taskKeys.count()}",
                            modifier = Modifier.padding(12.dp),
                            color = palette.ink,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * group drives the title, while shownGroup drives the art, the progress items and the checklist,
 * so the two are read independently. resetOpen and groupId are the only mutable inputs.
 */
internal class ChallengeDetailsContent(val palette: ChallengePalette, val challenge: CleaningChallenge, val back: () -> Unit, val busy: Boolean, val checked: Set<String>, val resetOpen: MutableState<Boolean>, val groupId: MutableState<String?>, val shownGroup: ChallengeGroup?, val group: ChallengeGroup?, val animations: Boolean, val date: LocalDate, val check: (String, Boolean) -> Unit) {
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(palette.background, palette.end.copy(alpha = .4f), palette.background))).safeDrawingPadding()
  ) {
    // The header sits outside the keyed block, so a change of challenge or selected group does not
    // reset it.
    AppHeaderRow(modifier = Modifier.padding(start = appPageInset, top = appPageInset, end = appPageInset)) { ChallengeDetailsHeader(challenge, back, busy, checked, resetOpen) }
    // Content is rebuilt from scratch whenever the challenge or the selected group changes
    key(challenge.id, groupId.value) {
    // weight(1f) gives the scrolling body the height left after the header. The scroll state is
    // remembered inside the key, so a new challenge or group starts with a fresh scroll state.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = appPageInset, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Season art appears only on a seasonal overview. With a group shown, a seasonal challenge
        // gets a round glyph instead, and a daily challenge always gets its daily icon.
        if (challenge.season != null && shownGroup == null) {
            ChallengeSeasonArt(challenge.season, modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(24.dp)))
        } else {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                if (challenge.season == null) {
                    ChallengeDailyIcon(challenge.id, palette, modifier = Modifier.size(84.dp))
                } else {
                    Box(modifier = Modifier.size(84.dp).background(palette.accent.copy(alpha = .1f), CircleShape), contentAlignment = Alignment.Center) {
                        // The glyph follows the shown group's id, except for the group "home",
                        // which falls back to the challenge id just as having no group does.
                        AppIcon(challengeGlyph((shownGroup?.id?.takeIf { it != "home" } ?: challenge.id)), contentDescription = null, modifier = Modifier.size(44.dp), tint = palette.accent)
                    }
                }
            }
        }
        // Seasonal challenges switch the headline to a serif family but keep the rest of the
        // headlineLarge style.
        Text(if (group != null) challengeGroupTitle(group.id) else challengeTitle(challenge.id), style = MaterialTheme.typography.headlineLarge.copy(fontFamily = if (challenge.season != null) FontFamily.Serif else MaterialTheme.typography.headlineLarge.fontFamily), fontSize = 40.sp, color = palette.ink)
        Text(challengeSubtitle(challenge.id), style = MaterialTheme.typography.bodyLarge, color = palette.ink.copy(alpha = .72f))
        // Builds each step id in the same id-colon-key form as the checked set, or takes every
        // entry of challenge.itemIds on the overview.
        val items = shownGroup?.let { shown -> shown.taskKeys.map { "${shown.id}:$it" } } ?: challenge.itemIds
        // Example: a shown group "g" with keys a, b and c, where checked holds only "g:a", gives
        // progress 1 of 3.
        ChallengeProgress(items.count { checked.contains(it) }, items.size, palette, animations)
        if (shownGroup == null) {
            // The days-left line shows only on the overview, and only when challengeDaysLeft
            // returns a count for the given date.
            challengeDaysLeft(challenge, date)?.let { days -> Text(pluralStringResource(R.plurals.challenge_days_left, days, days), style = MaterialTheme.typography.labelLarge, color = palette.accent) }
            // The cards read maxWidth from the constraints scope, so they lay out for the
            // available width.
            BoxWithConstraints { ChallengeGroupTiles(challenge, groupId, checked, palette) }
        } else {
            // Each row's checkbox passes check the item id and its state before the tap rather
            // than the new value, and stays disabled while busy is true.
            shownGroup.taskKeys.forEach { key -> val itemId = "${shownGroup.id}:$key"; val done = checked.contains(itemId); Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = Color.White.copy(alpha = .9f)) { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Checkbox(done, { check(itemId, done) }, enabled = !busy); Column(Modifier.weight(1f)) { Text(catalogTitle(key), style = MaterialTheme.typography.titleMedium, color = palette.accent); Text(challengeInstruction(key), style = MaterialTheme.typography.bodySmall, color = palette.ink.copy(alpha = .68f)) } } } }
        }
        // all returns true on an empty list, so a group or challenge with no items also shows the
        // completion text.
        if (items.all(checked::contains)) Text(stringResource(R.string.challenge_complete), style = MaterialTheme.typography.titleMedium, color = palette.accent)
        // The closing hint depends only on whether the challenge has a season, not on whether a
        // group is shown.
        Caption(stringResource(if (challenge.season == null) R.string.challenges_daily_hint else R.string.challenges_seasonal_hint))
        Spacer(Modifier.height(18.dp))
    }
    }
  }
}
}

/** The usual minutes of the catalog task behind a step; blank when the key has no template. */
@Composable
private fun challengeInstruction(key: String): String =
    taskTemplates[key]?.let { stringResource(R.string.challenge_step_minutes, it.minutes) }.orEmpty()
