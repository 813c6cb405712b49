/*
 * Renders the cleaning-challenge screen: a daily/seasonal tab switch, one card per challenge
 * showing checked items out of the total, and a full-screen detail dialog for the tapped
 * challenge. ChallengesContent keeps the tab and the selected challenge id per objectId. A
 * selected id opens ChallengeDetails. For a seasonal challenge it first lists groups and then the
 * picked group's items. Checks and resets are not applied here: they go up through the check and
 * reset callbacks with the challenge id, and the updated checks set comes back in as a parameter.
 * All progress counts come from challengeCheckedItems for the epoch-day date.
 */
package com.zaldero.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.CleaningChallenge
import com.zaldero.app.domain.challengeCheckedItems
import com.zaldero.app.domain.challengeDaysLeft
import com.zaldero.app.domain.cleaningChallenges
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Maps a challenge id to its title string resource. Any id not listed, including an unknown one,
 * falls to the winter title; for example "reset" gives challenge_reset_day. The branches must stay
 * aligned with challengeSubtitle so that a title and its hint describe the same challenge.
 */
@Composable
internal fun challengeTitle(id: String): String = stringResource(
    when (id) {
        "autumn" -> R.string.challenge_autumn
        "guests" -> R.string.challenge_guests
        "spring" -> R.string.challenge_spring
        "summer" -> R.string.challenge_summer
        "fresh" -> R.string.challenge_fresh
        "quick" -> R.string.challenge_quick
        "reset" -> R.string.challenge_reset_day
        "declutter" -> R.string.challenge_declutter
        "corners" -> R.string.challenge_corners
        else -> R.string.challenge_winter
    }
)

/**
 * Same id mapping as challengeTitle but to the hint resources, with unknown ids again falling to
 * the winter hint.
 */
@Composable
internal fun challengeSubtitle(id: String): String = stringResource(
    when (id) {
        "autumn" -> R.string.challenge_autumn_hint
        "guests" -> R.string.challenge_guests_hint
        "spring" -> R.string.challenge_spring_hint
        "summer" -> R.string.challenge_summer_hint
        "fresh" -> R.string.challenge_fresh_hint
        "quick" -> R.string.challenge_quick_hint
        "reset" -> R.string.challenge_reset_day_hint
        "declutter" -> R.string.challenge_declutter_hint
        "corners" -> R.string.challenge_corners_hint
        else -> R.string.challenge_winter_hint
    }
)

/**
 * Takes the part of a group id after its last dot, as passed from the group list in
 * ChallengeDetails. Any suffix other than living, kitchen or bedroom shows the entry title.
 */
@Composable
internal fun challengeGroupTitle(id: String): String = stringResource(
    when (id) {
        "living" -> R.string.challenge_group_living
        "kitchen" -> R.string.challenge_group_kitchen
        "bedroom" -> R.string.challenge_group_bedroom
        else -> R.string.challenge_group_entry
    }
)

/**
 * Serves both challenge ids (top-bar icon) and group-id suffixes (group list icon), so one when
 * covers both kinds of keys. Ids not listed, such as the seasonal ones, get HOME, the same glyph
 * as "guests".
 */
internal fun challengeGlyph(id: String): AppGlyph = when (id) {
    "guests" -> AppGlyph.HOME
    "living" -> AppGlyph.SOFA
    "kitchen" -> AppGlyph.FRIDGE
    "bedroom" -> AppGlyph.BED
    "fresh" -> AppGlyph.PLANT
    "quick" -> AppGlyph.ENERGY
    "reset" -> AppGlyph.CLEAN
    "declutter" -> AppGlyph.BOX
    "corners" -> AppGlyph.SEARCH
    else -> AppGlyph.HOME
}

/**
 * today is an epoch-day count turned into a LocalDate. check receives (challengeId, itemId,
 * newValue) and reset receives the challenge id; both are only forwarded from ChallengeDetails.
 */
@Composable
fun ChallengesContent(
    objectId: String,
    checks: Set<String>,
    today: Long,
    busy: Boolean,
    animations: Boolean,
    check: (String, String, Boolean) -> Unit,
    reset: (String) -> Unit
) {
    // Keyed by objectId, so switching to another object restarts on tab 0 (daily). The value also
    // survives configuration changes because rememberSaveable stores it.
    var tab by rememberSaveable(objectId) { mutableIntStateOf(0) }
    // Holds the id of the challenge whose dialog is open, or null for none. It is stored as a
    // String so it can be saved, and it resets when objectId changes.
    var selected by rememberSaveable(objectId) { mutableStateOf<String?>(null) }
    val date = LocalDate.ofEpochDay(today)

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The label order fixes the tab index meaning: 0 is daily and 1 is seasonal, which the
        // filter below and the caption rely on.
        AppSegments(
            listOf(stringResource(R.string.challenges_daily), stringResource(R.string.challenges_seasonal)),
            selected = tab,
            onSelect = { tab = it }
        )
        Caption(stringResource(if (tab == 0) R.string.challenges_daily_hint else R.string.challenges_seasonal_hint))

        // Challenges that still have days left come first.
        val visibleChallenges = cleaningChallenges.filter { (it.season != null) == (tab == 1) }
            .sortedWith { first, second ->
                val firstActive = challengeDaysLeft(first, date) != null
                val secondActive = challengeDaysLeft(second, date) != null
                // The filter keeps challenges with a season on tab 1 and those without one on tab
                // 0. Equal activity compares as 0, and sortedWith is stable, so catalog order is
                // kept inside each half. For example, [A inactive, B active, C active] becomes [B,
                // C, A].
                when {
                    firstActive == secondActive -> 0
                    firstActive -> -1
                    else -> 1
                }
            }
        // index is the position in the filtered, sorted list, so a daily card's palette follows
        // display order. ChallengeDetails instead passes the catalog index to challengePalette.
        visibleChallenges.forEachIndexed { index, challenge ->
            val done = challengeCheckedItems(checks, objectId, challenge, date).size
            if (challenge.season != null) {
                SeasonalChallengeBanner(challenge, done) { selected = challenge.id }
            } else {
                val palette = challengePalette(null, index)
                Surface(
                    onClick = { selected = challenge.id },
                    modifier = Modifier.fillMaxWidth().homelyPanel(),
                    shape = RoundedCornerShape(24.dp),
                    color = Color.Transparent
                ) {
                    Row(
                        modifier = Modifier.heightIn(min = 96.dp).padding(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        ChallengeDailyIcon(challenge.id, palette, Modifier.size(56.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(challengeTitle(challenge.id), style = MaterialTheme.typography.titleMedium)
                            Text(
                                stringResource(R.string.challenge_progress, done, challenge.itemIds.size),
                                color = muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The check glyph shows only when every item is checked. A challenge with
                        // zero items also matches, because 0 equals 0.
                        AppIcon(
                            if (done == challenge.itemIds.size) AppGlyph.CHECK else AppGlyph.RIGHT,
                            null,
                            Modifier.size(22.dp),
                            purple
                        )
                    }
                }
            }
        }
        Caption(stringResource(R.string.challenges_separate))
    }

    // The dialog sits outside the Column and appears only while selected matches a catalog id; a
    // saved id with no match shows nothing. The wrapped callbacks prepend challenge.id so the
    // dialog only deals with item ids.
    cleaningChallenges.firstOrNull { it.id == selected }?.let { challenge ->
        ChallengeDetails(
            challenge = challenge,
            objectId = objectId,
            checks = checks,
            date = date,
            busy = busy,
            animations = animations,
            close = { selected = null },
            check = { item, value -> check(challenge.id, item, value) },
            reset = { reset(challenge.id) }
        )
    }
}

@Composable
private fun SeasonalChallengeBanner(challenge: CleaningChallenge, done: Int, open: () -> Unit) {
    // Throws if a daily challenge is passed; ContentContent only calls this when season is
    // non-null.
    val season = requireNotNull(challenge.season)
    val palette = challengePalette(season)
    Surface(
        onClick = open,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = palette.background
    ) {
        Box(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(palette.background, palette.end)
                    )
                )
                .heightIn(min = 128.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The art is pinned to the left in a 112dp box; the text column's 126dp start padding
            // leaves 14dp between the art and the text.
            ChallengeSeasonArt(
                season = season,
                modifier = Modifier
                    .width(112.dp)
                    .height(128.dp)
                    .align(Alignment.CenterStart)
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 126.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    challengeTitle(challenge.id),
                    color = palette.ink,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    lineHeight = 23.sp
                )
                Text(
                    challengeSubtitle(challenge.id),
                    color = palette.ink.copy(alpha = .75f),
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        stringResource(R.string.challenge_progress, done, challenge.itemIds.size),
                        modifier = Modifier.weight(1f),
                        color = palette.accent,
                        fontSize = 12.sp
                    )
                    AppIcon(AppGlyph.RIGHT, null, Modifier.size(20.dp), palette.accent)
                }
            }
        }
    }
}

/**
 * Two-level navigation for one challenge. A daily challenge shows its single group's items at
 * once. A seasonal one shows its groups until one is picked, then that group's items. Back steps
 * out of a group before closing the dialog.
 */
@Composable
private fun ChallengeDetails(
    challenge: CleaningChallenge,
    objectId: String,
    checks: Set<String>,
    date: LocalDate,
    busy: Boolean,
    animations: Boolean,
    close: () -> Unit,
    check: (String, Boolean) -> Unit,
    reset: () -> Unit
) {
    // Keyed by challenge and object, so reopening another challenge or object starts at the group
    // list. It is saveable, so the picked group survives configuration changes.
    var groupId by rememberSaveable(challenge.id, objectId) { mutableStateOf<String?>(null) }
    // Plain remember, so an open reset confirmation is not restored after a configuration change.
    var resetOpen by remember { mutableStateOf(false) }
    val group = challenge.groups.firstOrNull { it.id == groupId }
    // Daily challenges consist of a single group that is shown directly.
    val shownGroup = if (challenge.season == null) challenge.groups.single() else group
    val palette = challengePalette(challenge.season, cleaningChallenges.indexOf(challenge))
    // Recomputed only when one of its four keys changes, not on every recomposition, such as a
    // busy toggle.
    val checkedItems = remember(checks, objectId, challenge, date) {
        challengeCheckedItems(checks, objectId, challenge, date)
    }
    // Leaving a picked group only clears groupId. With no group picked (always the case for a
    // daily challenge, since groupId is set only from the group list) it closes the whole dialog.
    fun back() { if (group != null) groupId = null else close() }

    // Scopes a palette-based color scheme to the dialog so Material components inside, such as
    // LinearProgressIndicator and the text colors, follow the challenge's accent. Checkbox
    // overrides checkedColor with purple explicitly.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            primaryContainer = palette.accent.copy(alpha = .12f),
            onPrimaryContainer = palette.ink,
            tertiary = palette.accent,
            background = palette.background,
            onBackground = palette.ink,
            surface = Color.White,
            onSurface = palette.ink,
            onSurfaceVariant = palette.ink.copy(alpha = .7f),
            outline = palette.accent.copy(alpha = .5f)
        )
    ) {
    // back is passed both here and as the top bar's onBack, so both routes go through the same
    // two-step exit.
    AppFullscreenDialog(::back) {
        Column(
            modifier = Modifier.fillMaxSize().background(palette.background)
        ) {
            AppTopBar(
                title = challengeTitle(challenge.id),
                onBack = ::back,
                actions = {
                    AppIcon(challengeGlyph(challenge.id), null, Modifier.size(32.dp), palette.accent)
                }
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(13.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { Caption(challengeSubtitle(challenge.id)) }

                if (shownGroup != null) {
                    item {
                        // Counts only checked items that belong to the shown group, since
                        // checkedItems covers the whole challenge.
                        ChallengeProgress(
                            done = checkedItems.count { it in shownGroup.itemIds },
                            total = shownGroup.itemIds.size,
                            palette = palette,
                            animations = animations
                        )
                    }
                    // Each row is keyed by its itemId. LazyColumn throws on duplicate keys, so
                    // item ids must be unique within a group.
                    shownGroup.itemIds.forEach { itemId ->
                        item(itemId) {
                            // The row click and the checkbox both send the inverted state. Both
                            // are disabled while busy, so no toggle is sent until the previous one
                            // finishes.
                            val checked = itemId in checkedItems
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(24.dp))
                                    .fillMaxWidth()
                                    .clickable(enabled = !busy) { check(itemId, !checked) }
                                    .background(if (checked) Color.White.copy(alpha = .86f) else Color.Transparent)
                                    .heightIn(min = 48.dp)
                                    .padding(horizontal = 19.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(14.dp)
                            ) {
                                Text(
                                    itemTitle(itemId),
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = if (checked) muted else MaterialTheme.colorScheme.onSurface
                                )
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = { check(itemId, it) },
                                    enabled = !busy,
                                    colors = CheckboxDefaults.colors(checkedColor = purple)
                                )
                            }
                        }
                    }
                } else {
                    // Group list shown while no group is picked; tapping a card sets groupId,
                    // which switches this dialog to that group's items.
                    items(
                        challenge.groups,
                        key = { it.id },
                        contentType = { "challenge-group" }
                    ) { item ->
                        val done = item.itemIds.count { it in checkedItems }
                        // Guards against an empty group, which would otherwise give 0/0 = NaN as
                        // the bar progress.
                        val groupProgress = if (item.itemIds.isEmpty()) 0f else done.toFloat() / item.itemIds.size
                        // Builds a running color index across the catalog: all groups of earlier
                        // challenges plus this group's position. For example, 5 earlier groups,
                        // this group at index 1 and 4 palettes give (5 + 1) mod 4 = 2.
                        val previousGroups = cleaningChallenges.take(cleaningChallenges.indexOf(challenge))
                            .flatMap { it.groups }
                        val colorIndex = (previousGroups.size + challenge.groups.indexOf(item))
                            .mod(primaryChallengePalettes.size)
                        // Seasonal challenges blend their own accent 35% toward the group's
                        // primary accent, and below their background 42%, so groups differ while
                        // keeping the season's tint. Without a season the primary palette is used
                        // directly.
                        val activeColor = challenge.season?.let { lerp(palette.accent, primaryChallengePalettes[colorIndex].accent, .35f) }
                            ?: primaryChallengePalettes[colorIndex].accent
                        val activeBackground = challenge.season?.let {
                            lerp(palette.background, primaryChallengePalettes[colorIndex].background, .42f)
                        } ?: primaryChallengePalettes[colorIndex].background
                        // With animations off, snap() jumps straight to the target, and the
                        // indicator below also reads groupProgress directly.
                        val animatedProgress by animateFloatAsState(
                            targetValue = groupProgress,
                            animationSpec = if (animations) tween(240) else snap(),
                            label = "challenge-room-progress"
                        )
                        Surface(
                            onClick = { groupId = item.id },
                            modifier = Modifier.fillMaxWidth().homelyPanel(),
                            shape = RoundedCornerShape(24.dp),
                            color = Color.Transparent
                        ) {
                            Row(
                                modifier = Modifier.padding(20.dp),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Group ids are matched by their last dot-separated part, so an id
                                // ending in ".kitchen" gets FRIDGE and the kitchen title.
                                AppIcon(
                                    challengeGlyph(item.id.substringAfterLast(".")),
                                    null,
                                    Modifier
                                        .background(activeBackground, RoundedCornerShape(24.dp))
                                        .padding(16.dp)
                                        .size(42.dp),
                                    activeColor
                                )
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(
                                        challengeGroupTitle(item.id.substringAfterLast(".")),
                                        style = MaterialTheme.typography.titleMedium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    LinearProgressIndicator(
                                        progress = { if (animations) animatedProgress else groupProgress },
                                        modifier = Modifier.fillMaxWidth().height(8.dp),
                                        color = activeColor
                                    )
                                    Text(
                                        stringResource(R.string.challenge_progress, done, item.itemIds.size),
                                        color = muted,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                AppIcon(AppGlyph.RIGHT, null, Modifier.size(22.dp), activeColor)
                            }
                        }
                    }
                }

                // The reset entry appears only for seasonal challenges, and only on the group
                // list, not inside a group.
                if (challenge.season != null && group == null) {
                    item {
                        Surface(
                            onClick = { resetOpen = true },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(24.dp),
                            color = Color.Transparent
                        ) {
                            Row(
                                modifier = Modifier.homelyPanel().padding(20.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AppIcon(AppGlyph.HISTORY, null, Modifier.size(28.dp), palette.accent)
                                Text(
                                    stringResource(R.string.challenge_reset),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                AppIcon(AppGlyph.RIGHT, null, Modifier.size(22.dp), palette.accent)
                            }
                        }
                    }
                }
            }
        }
        // onConfirm closes the confirmation before calling reset, so the dialog is gone whatever
        // reset then does.
        if (resetOpen) {
            FinishDialog(
                onDismiss = { resetOpen = false },
                onConfirm = {
                    resetOpen = false
                    reset()
                }
            )
        }
    }
    }
}

/**
 * The percentage text and the accessibility range use the target value, while only the drawn bar
 * follows the animated value. For example, 3 of 8 gives 0.375, shown as 38% because roundToInt
 * rounds 37.5 up.
 */
@Composable
internal fun ChallengeProgress(done: Int, total: Int, palette: ChallengePalette, animations: Boolean) {
    // A total of zero gives 0f instead of NaN from 0/0, so the text reads 0% and the bar stays
    // empty.
    val progress = if (total == 0) 0f else done.toFloat() / total
    val shownProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = if (animations) tween(240) else snap(),
        label = "challenge-progress"
    )
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = Color.White.copy(alpha = .86f)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.challenge_progress, done, total),
                    Modifier.weight(1f),
                    color = palette.ink,
                    fontWeight = FontWeight.SemiBold
                )
                Text("${(progress * 100).roundToInt()}%", color = palette.accent)
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(palette.accent.copy(alpha = .12f))
                    .semantics {
                        // Reports the unanimated progress to accessibility services, so they get
                        // the final value at once while the bar is still moving.
                        progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                    }
            ) {
                // The filled bar's width fraction is the animated progress inside the 8dp track,
                // with matching rounded corners so the fill stays inside the track's clip.
                Box(
                    Modifier
                        .fillMaxWidth(shownProgress)
                        .fillMaxHeight()
                        .background(palette.accent, RoundedCornerShape(8.dp))
                )
            }
        }
    }
}

/** Item ids are "group:key"; the title is the catalog title of the key. */
@Composable
private fun itemTitle(itemId: String): String = catalogTitle(itemId.substringAfter(':'))
