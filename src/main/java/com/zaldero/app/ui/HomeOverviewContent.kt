/*
 * Compose building blocks for the home screen: the navigation links to all tasks, history and the
 * weekly summary, the rooms heading, one row per room, one row per past win, and a grid of summary
 * numbers. These render the values they are given and report taps through their lambdas (open,
 * add, sort); the page headers, vacation banner and summary dashboard below also keep or write
 * state. The cards
 * share one look: a 24dp rounded shape passed to both a transparent Surface and the homelyPanel
 * modifier. Font scale and locale are read from LocalConfiguration at composition time, so layout
 * and date text follow the device settings.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.UiState
import com.zaldero.app.domain.CleaningStatistics
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.HomeLocation
import com.zaldero.app.domain.HomeOverview
import com.zaldero.app.domain.HomePage
import com.zaldero.app.domain.HomeRoomState
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.StatsPeriod
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.homeStatistics
import com.zaldero.app.domain.summaryDashboard
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

/**
 * Renders three tappable links in a column, each calling open with a different HomePage.
 * activeTasks and history are shown as plain integers through toString. premiumActive defaults to
 * false, so a caller that leaves it out sees the summary link marked as locked.
 */
@Composable
internal fun HomeOverviewLinks(
    activeTasks: Int,
    history: Int,
    weekCompleted: Int,
    premiumActive: Boolean = false,
    open: (HomePage) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeOverviewLink(
            title = stringResource(R.string.home_all_tasks),
            count = activeTasks.toString(),
            open = { open(HomePage.ALL_TASKS) },
        )
        HomeOverviewLink(
            title = stringResource(R.string.home_history),
            count = history.toString(),
            open = { open(HomePage.HISTORY) },
        )
        // weekCompleted picks the string and is also passed to it as the format argument. For
        // example, 0 selects home_week_empty and 3 selects home_week_done with 3. The lock only
        // adds an icon; the tap still calls open(HomePage.SUMMARY), so any premium gating has to
        // happen in the caller.
        HomeOverviewLink(
            title = stringResource(R.string.home_summary),
            subtitle = stringResource(
                if (weekCompleted == 0) R.string.home_week_empty else R.string.home_week_done,
                weekCompleted,
            ),
            premiumLocked = !premiumActive,
            open = { open(HomePage.SUMMARY) },
        )
    }
}

/**
 * Makes the whole card one clickable Surface. count and subtitle are optional and are drawn only
 * when they are non-null.
 */
@Composable
private fun HomeOverviewLink(
    title: String,
    count: String? = null,
    subtitle: String? = null,
    premiumLocked: Boolean = false,
    open: () -> Unit,
) {
    // The same shape object goes to homelyPanel and to the Surface, so the panel styling and the
    // click ripple have matching corners.
    val shape = RoundedCornerShape(24.dp)
    Surface(
        onClick = open,
        modifier = Modifier.fillMaxWidth().homelyPanel(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        // The minimum height grows from 72dp to 88dp when a subtitle adds a second text line. This
        // keeps two-line cards from looking cramped next to one-line ones.
        Row(
            Modifier.heightIn(min = if (subtitle == null) 72.dp else 88.dp)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The weight(1f) column takes all leftover width. This pins the count, the lock and
            // the chevron to the end of the row, in that order.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                if (subtitle != null) {
                    Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            count?.let { Text(it, color = muted, style = MaterialTheme.typography.titleMedium) }
            if (premiumLocked) {
                AppIcon(AppGlyph.LOCK, contentDescription = "Premium", tint = purple, modifier = Modifier.size(20.dp))
            }
            AppIcon(AppGlyph.RIGHT, contentDescription = null, tint = muted, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * A single enabled flag turns off both the sort and the add buttons together. The title's
 * weight(1f) pushes both buttons to the end of the row.
 */
@Composable
internal fun HomeRoomsHeading(enabled: Boolean, add: () -> Unit, sort: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(R.string.label_rooms),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        IconButton(onClick = sort, enabled = enabled) {
            AppIcon(AppGlyph.SORT, contentDescription = stringResource(R.string.rooms_sort))
        }
        AppTextButton(onClick = add, enabled = enabled) {
            AppIcon(AppGlyph.PLUS)
            Text(stringResource(R.string.home_add_room))
        }
    }
}

/**
 * Chooses one status text by priority. First come tasks available today, then an empty room, then
 * a room that can wait; any other case falls back to conditionLabel. For example, available = 2
 * shows the "today" text with 2 whatever the condition is, and available = 0 with tasks = 0 shows
 * the empty label. The colour is purple only when available > 0; every other case, the empty one
 * included, uses conditionColor.
 */
@Composable
internal fun HomeRoomRow(room: TidyRoom, state: HomeRoomState, enabled: Boolean, open: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    val status = when {
        state.available > 0 -> stringResource(R.string.home_room_today, state.available)
        state.tasks == 0 -> stringResource(R.string.condition_empty)
        state.condition == CleaningStatus.CAN_WAIT -> stringResource(R.string.home_room_clear)
        else -> conditionLabel(state.condition)
    }
    val statusColor = if (state.available > 0) purple else conditionColor(state.condition)
    // fontScale is the user's text-size setting. It is combined below with the measured width to
    // pick a layout.
    val fontScale = LocalConfiguration.current.fontScale
    Surface(
        onClick = open,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().homelyPanel(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        BoxWithConstraints {
            // The stacked layout needs both a narrow card and enlarged text. For example, 340dp
            // wide at scale 1.3 stacks, while 340dp at scale 1.0 or 400dp at 1.3 keeps the single
            // row.
            val compact = maxWidth < 360.dp && fontScale > 1.1f
            if (compact) {
                // In the stacked layout the status moves to its own full-width, start-aligned line
                // under the emblem and name. This leaves the name the whole row width beside the
                // chevron.
                Column(
                    Modifier
                        .sizeIn(minHeight = 88.dp)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        RoomEmblem(room.icon, modifier = Modifier.size(52.dp).clip(iconShape))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = room.name,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        AppIcon(AppGlyph.RIGHT, contentDescription = null, tint = muted, modifier = Modifier.size(20.dp))
                    }
                    Text(
                        text = status,
                        modifier = Modifier.fillMaxWidth(),
                        color = statusColor,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Start,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // In the single-row layout the emblem, name, status and chevron sit side by side.
                // The name column is weighted so it absorbs whatever width is left.
                Row(
                    Modifier
                        .sizeIn(minHeight = 72.dp)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    RoomEmblem(room.icon, modifier = Modifier.size(52.dp).clip(iconShape))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = room.name,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The status is capped at 144dp and limited to two end-aligned, ellipsised
                    // lines. This stops a long condition label from squeezing the room name.
                    Text(
                        text = status,
                        modifier = Modifier.widthIn(max = 144.dp),
                        color = statusColor,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.End,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    AppIcon(AppGlyph.RIGHT, contentDescription = null, tint = muted, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

/**
 * Shows one completed win with its task title, room name and timestamp. When canOpen is false the
 * Surface ignores taps and the trailing chevron is left out, so nothing signals a destination.
 */
@Composable
internal fun HomeHistoryRow(win: Win, rooms: List<TidyRoom>, canOpen: Boolean, open: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    val locale = LocalConfiguration.current.locales[0]
    // win.at goes to Date(long), which reads it as milliseconds since the epoch. It is formatted
    // with a medium date and short time in the first locale of the current configuration.
    val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(win.at))
    Surface(
        onClick = open,
        enabled = canOpen,
        modifier = Modifier.fillMaxWidth().homelyPanel(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppIcon(AppGlyph.CHECK, contentDescription = null, tint = mint, modifier = Modifier.size(24.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The third argument to taskTitle is true exactly when the task id starts with
                // "custom-".
                Text(taskTitle(win.taskId, win.title, win.taskId.startsWith("custom-")), style = MaterialTheme.typography.titleMedium)
                Text(rooms.firstOrNull { it.id == win.room }?.let { roomName(it) }.orEmpty(), color = muted, style = MaterialTheme.typography.bodySmall)
                Text(date, color = muted, style = MaterialTheme.typography.bodySmall)
            }
            if (canOpen) {
                AppIcon(AppGlyph.RIGHT, contentDescription = null, tint = muted, modifier = Modifier.size(20.dp))
            }
        }
    }
}

/**
 * Builds four value-and-label pairs. Rooms completed is the number of distinct room values among
 * the wins; for example, wins in rooms A, A and B give 2.
 */
@Composable
internal fun HomeSummaryMetrics(stats: CleaningStatistics) {
    val metrics = listOf(
        stats.completed to R.string.stats_completed,
        stats.activeDays to R.string.label_active_days,
        stats.longestStreak to R.string.stats_streak,
        stats.wins.map { it.room }.distinct().size to R.string.home_rooms_completed,
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(2) splits the four metrics into two rows of two. IntrinsicSize.Min on the row,
        // together with fillMaxHeight on each card, makes both cards in a row as tall as the
        // taller one. A row holding only one item would give that single weighted card the full
        // width.
        metrics.chunked(2).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { (value, label) ->
                    Surface(
                        modifier = Modifier.weight(1f).fillMaxHeight().homelyPanel(),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.Transparent,
                    ) {
                        // Every card is at least 112dp tall, so rows whose labels have different
                        // line counts still line up. The value is shown above its localised label.
                        Column(
                            Modifier.heightIn(min = 112.dp).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                value.toString(),
                                color = purple,
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(stringResource(label), color = muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The header of every Today and Settings page: the home picker on the overview, the room with its
 * remove action, or a titled back row. A deleted room shows an empty title and removes nothing.
 */
@Composable
internal fun PageHeader(
    page: String,
    objectsOpen: MutableState<Boolean>,
    room: String?,
    homeLocation: MutableState<HomeLocation>,
    state: State<UiState>,
    section: SettingsSection?,
    settingsSection: MutableState<SettingsSection?>,
    busy: State<Boolean>,
    deleteRoom: MutableState<TidyRoom?>,
) {
    val back = { homeLocation.value = homeLocation.value.back() }
    when (page) {
        "Today" -> HomeObjectHeader(state.value, !busy.value) { objectsOpen.value = true }
        "Room" -> {
            val shownRoom = state.value.rooms.firstOrNull { it.id == room }
            RoomDetailHeader(shownRoom?.let { roomName(it) }.orEmpty(), back) { deleteRoom.value = shownRoom }
        }
        "AllTasks" -> AppPageHeader(stringResource(R.string.home_all_tasks), onBack = back)
        "History" -> AppPageHeader(stringResource(R.string.home_history), onBack = back)
        "Settings" -> SettingsPageHeader(section, settingsSection)
    }
}

/** Pinned Summary header; the backdrop keeps scrolled rows from showing through it. */
@Composable
internal fun HomeLocationHeader(homeLocation: MutableState<HomeLocation>) {
    Box(Modifier.fillMaxWidth().homelyBackdrop().padding(top = appPageInset, bottom = 8.dp)) {
        AppPageHeader(stringResource(R.string.home_summary), onBack = { homeLocation.value = homeLocation.value.back() })
    }
}

/** Shown while a vacation runs; the button leads to the vacation settings. */
@Composable
internal fun VacationBanner(
    navigationScope: CoroutineScope,
    pagerState: PagerState,
    pages: List<String>,
    section: MutableState<SettingsSection?>,
    state: State<UiState>,
) {
    val vacation = state.value.preferences.vacation ?: return
    TidyCard {
        Text(stringResource(R.string.vacation_active), style = MaterialTheme.typography.titleMedium)
        Caption(stringResource(R.string.vacation_since, formatPlannedDate(vacation.startedDay)))
        AppTextButton({
            navigate(navigationScope, pagerState, pages, "Settings")
            section.value = SettingsSection.VACATION
        }) { Text(stringResource(R.string.vacation_title)) }
    }
}

@Composable
internal fun HomeRoomsEmpty() {
    TidyCard { Caption(stringResource(R.string.home_rooms_empty)) }
}

/** An empty history reads differently from a history the filters hide completely. */
@Composable
internal fun EmptyHistory(overview: HomeOverview) {
    TidyCard {
        Caption(stringResource(if (overview.history.isEmpty()) R.string.home_history_empty else R.string.history_filter_empty))
    }
}

/**
 * The summary for the chosen period over the selected home's tasks and history. Without full
 * access only the unlock card shows.
 */
@Composable
internal fun SummaryDashboard(
    overview: HomeOverview,
    summaryPeriod: MutableState<StatsPeriod>,
    premiumInfoOpen: MutableState<Boolean>,
    state: State<UiState>,
    today: MutableLongState,
) {
    if (!state.value.premium.fullAccess) {
        TidyCard {
            Text(stringResource(R.string.premium_unlock_summary), style = MaterialTheme.typography.titleMedium)
            Caption(stringResource(R.string.premium_feature_summary))
            AppButton({ premiumInfoOpen.value = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.premium_subscribe)) }
        }
        return
    }
    val period = summaryPeriod.value
    val tasks = state.value.tasks.filter { it.room in overview.rooms }
    val titles = tasks.associate { it.id to taskTitle(it.id, it.title, it.custom) }
    val dashboard = remember(tasks, overview.history, today.longValue, period, titles) {
        summaryDashboard(tasks, overview.history, today.longValue, period, titles)
    }
    val stats = remember(overview.history, today.longValue, period) { homeStatistics(overview.history, today.longValue, period) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppSegments(
            options = listOf(
                stringResource(R.string.summary_period_week),
                stringResource(R.string.summary_period_month),
                stringResource(R.string.summary_period_all),
            ),
            selected = period.ordinal,
            onSelect = { summaryPeriod.value = StatsPeriod.entries[it] },
        )
        Caption(stringResource(R.string.stats_date_range, formatPlannedDate(dashboard.startDay), formatPlannedDate(dashboard.endDay)))
        HomeSummaryMetrics(stats)
        TidyCard(Modifier.metricWave()) {
            Text(stringResource(R.string.summary_progress), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.summary_completed, dashboard.completed, dashboard.planned), color = purple)
            if (period != StatsPeriod.ALL) Caption(stringResource(R.string.summary_previous_period, dashboard.previousCompleted))
            // Bars are scaled to the busiest bucket, so one completion in an empty period fills
            // the whole height.
            val highest = dashboard.buckets.maxOfOrNull { maxOf(it.completed, it.planned) }?.coerceAtLeast(1) ?: 1
            Row(
                Modifier.fillMaxWidth().height(96.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                dashboard.buckets.forEach { bucket ->
                    Box(
                        Modifier.weight(1f)
                            .fillMaxHeight((bucket.completed.toFloat() / highest).coerceAtLeast(.02f))
                            .background(purple, RoundedCornerShape(4.dp)),
                    )
                }
            }
        }
        TidyCard {
            Text(stringResource(R.string.summary_top_tasks), style = MaterialTheme.typography.titleMedium)
            if (dashboard.topTasks.isEmpty()) Caption(stringResource(R.string.stats_empty))
            dashboard.topTasks.forEach { type ->
                Row(Modifier.fillMaxWidth()) {
                    Text(type.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(type.completed.toString(), color = purple)
                }
            }
            dashboard.bestDay?.let { day ->
                Caption(stringResource(R.string.summary_best_day, formatPlannedDate(day), dashboard.bestDayCompleted))
            }
        }
        TidyCard {
            Text(stringResource(R.string.summary_all_time), style = MaterialTheme.typography.titleMedium)
            Caption(stringResource(R.string.summary_total_wins, dashboard.allTimeCompleted))
            Caption(stringResource(R.string.summary_active_days, dashboard.allTimeActiveDays, dashboard.allTimeDays))
        }
    }
}
