/*
 * Draws the Schedule page's pieces: a header showing the chosen day, a date-picker dialog, a
 * swipeable week strip, task cards and small notice cards. The selected day is an epoch-day Long.
 * Changes made here, from the picker, a swipe or an accessibility action, go out through the
 * select callback, and the new day comes back in as a parameter. The week pager remembers the last
 * page it has accounted for. That lets a swipe become a multiple-of-7-day move, and lets an
 * outside change scroll the pager without sending a second selection back.
 */
package com.zaldero.app.ui

import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.UiState
import com.zaldero.app.domain.ScheduledTask
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.scheduleWeekPage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.ranges.coerceIn

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduleCalendar(
    day: Long,
    today: Long,
    animations: Boolean,
    search: () -> Unit,
    select: (Long) -> Unit,
) {
    // The first locale in the configuration's list drives the date wording in the label and the
    // week pages.
    val locale = LocalConfiguration.current.locales[0]
    val current = LocalDate.ofEpochDay(day)
    var picker by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { picker = true },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) { ScheduleCalendarLabel(current, locale) }
                IconButton(onClick = search) { ScheduleSearchIcon() }
            }
            ScheduleWeekPager(day, today, animations, select)
        }
    }
    if (picker) {
        // The epoch day times 86,400,000 ms gives UTC midnight of that day. For example, day 19000
        // becomes 1,641,600,000,000. The state is remembered only while the dialog is shown, so
        // each opening starts again from the current day.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = day * 86_400_000L)
        DatePickerDialog(
            onDismissRequest = { picker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // The picker's millis are read back in UTC, the same zone used to build
                        // them, so the chosen date round-trips to the same epoch day. If nothing
                        // is selected, the dialog just closes.
                        select(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toEpochDay())
                    }
                    picker = false
                }) { ScheduleCalendarConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { picker = false }) { ScheduleCalendarDismissLabel() } },
        ) { DatePicker(state = pickerState) }
    }
}

@Composable
private fun ScheduleWeekPager(
    day: Long,
    today: Long,
    animations: Boolean,
    select: (Long) -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    val start = scheduleWeekPage(day)
    // The page count is fixed at 2,000,001. Pages are only compared with start and with each
    // other, so what matters is the difference between two pages, counted in weeks.
    val pager = rememberPagerState(initialPage = start, pageCount = { 2000001 })
    // This holds the page whose week is already reflected in the selected day. Both effects below
    // read and write it, and it is what keeps them from triggering each other.
    val lastPage = remember { mutableIntStateOf(start) }
    // These wrappers let the long-lived effect and the accessibility actions see the latest day
    // and callback without restarting.
    val currentSelection = rememberUpdatedState(day)
    val currentSelect = rememberUpdatedState(select)
    val nextLabel = stringResource(R.string.schedule_next_week)
    val previousLabel = stringResource(R.string.schedule_previous_week)
    val todayLabel = stringResource(R.string.label_today)
    // Swallows leftover horizontal scroll and fling so they don't reach parent scrollers.
    val verticalPriority = remember {
        object : NestedScrollConnection {
            /**
             * The returned x is consumed, while y stays fully available to ancestors, so only
             * vertical movement passes upward.
             */
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset = Offset(available.x, 0f)

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                Velocity(available.x, 0f)
        }
    }
    // The effect is keyed on the pager state, so it lives as long as this composable and collects
    // each new settled page.
    LaunchedEffect(pager) {
        snapshotFlow { pager.settledPage }.collect { page ->
            val weeks = page - lastPage.intValue
            if (weeks != 0) {
                // The day moves by whole weeks from the current selection. For example, if the
                // last page was 1000 and the pager settles on 1002, weeks is 2 and select receives
                // day + 14. Updating lastPage right after stops the same page from being applied
                // twice.
                currentSelect.value(currentSelection.value + 7L * weeks)
                lastPage.intValue = page
            }
        }
    }
    // Keeps the pager on the week of the selected day when it changes from outside.
    LaunchedEffect(day) {
        // After a swipe, lastPage is already equal to the recomputed start, so nothing scrolls. A
        // jump from the picker leaves them different. Setting lastPage before scrolling means the
        // collector above sees weeks == 0 for the new settled page and does not select again.
        if (lastPage.intValue != start) {
            lastPage.intValue = start
            pager.scrollToPage(start)
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth().nestedScroll(verticalPriority)) {
        // A drag of 48 dp, taken as a fraction of the pager width, snaps to the next page. At 360
        // dp wide that is about 0.133. At 1,200 dp it would be 0.04, which is raised to 0.05.
        // Below 96 dp it is capped at 0.5.
        val threshold = (48.dp / maxWidth).coerceIn(0.05f, 0.5f)
        // A fling snaps at most one page away from where it started.
        val distance = PagerSnapDistance.atMost(1)
        // With animations off, the snap jumps straight to the page; otherwise it eases over 280
        // ms.
        val motion = if (animations) tween<Float>(durationMillis = 280, easing = androidx.compose.animation.core.FastOutSlowInEasing) else snap<Float>()
        val fling = PagerDefaults.flingBehavior(
            state = pager,
            pagerSnapDistance = distance,
            snapAnimationSpec = motion,
            snapPositionalThreshold = threshold,
        )
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth().clipToBounds().semantics {
                // These actions change the selection directly instead of scrolling. The pager then
                // follows through the day-keyed effect above. Returning true reports each action
                // as handled.
                customActions = listOf(
                    CustomAccessibilityAction(nextLabel) { currentSelect.value(currentSelection.value + 7L); true },
                    CustomAccessibilityAction(previousLabel) { currentSelect.value(currentSelection.value - 7L); true },
                )
            },
            beyondViewportPageCount = 1,
            flingBehavior = fling,
            reverseLayout = false,
        ) { page ->
            ScheduleWeekPagerContent(day, today, currentSelect, locale, todayLabel)(this, page)
        }
    }
}

@Composable
internal fun ScheduleTaskCard(
    entry: ScheduledTask,
    title: String,
    room: String,
    today: Long,
    enabled: Boolean,
    animations: Boolean,
    completed: Boolean = false,
    complete: () -> Unit,
    open: () -> Unit,
) {
    // The card stops responding to taps once the task is completed or when enabled is false.
    Box(Modifier.fillMaxWidth().background(panelBrush).clickable(
        enabled = enabled && !completed,
        onClickLabel = stringResource(R.string.task_details_title),
        onClick = open,
    ), Alignment.TopStart) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // This appears only for past due days. The day difference is passed on; for
                    // example, due day 10 with today 13 gives overdueText(3).
                    if (entry.dueDay < today) Text(
                        overdueText(today - entry.dueDay),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                    Text(room, color = muted, fontSize = 13.sp)
                }
                // An unavailable task that is not yet completed shows a lock whose button opens
                // the details instead of completing the task. Otherwise the completion circle
                // shows, and it is disabled after completion.
                if (!entry.available && !completed) {
                    IconButton(onClick = open) { ScheduleLockIcon() }
                } else {
                    TaskCompletionCircle(
                        checked = completed,
                        enabled = enabled && !completed,
                        description = stringResource(R.string.schedule_complete, title),
                        animations = animations,
                        complete = complete,
                    )
                }
            }
        }
    }
}

/**
 * The full localized style includes the weekday, and it follows the locale passed in by the
 * caller.
 */
@Composable
private fun ScheduleCalendarLabel(current: LocalDate, locale: Locale) {
    // The selected day written out in full; tapping it opens the date picker.
    Text(
        current.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)),
        Modifier.fillMaxWidth(),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ScheduleSearchIcon() = AppIcon(AppGlyph.SEARCH, stringResource(R.string.search_all))

@Composable
private fun ScheduleCalendarConfirmLabel() = Text(stringResource(android.R.string.ok))

@Composable
private fun ScheduleCalendarDismissLabel() = Text(stringResource(android.R.string.cancel))

@Composable
private fun ScheduleLockIcon() = AppIcon(AppGlyph.LOCK, stringResource(R.string.task_details_title), tint = muted)

/** The upsell card on the Schedule page; its button opens the premium information. */
@Composable
internal fun SchedulePremium(infoOpen: MutableState<Boolean>, state: State<UiState>, busy: State<Boolean>) {
    TidyCard {
        Text(stringResource(R.string.premium_banner_title), style = MaterialTheme.typography.titleMedium)
        Caption(stringResource(R.string.premium_banner_subtitle))
        // The button only flips the shared flag; whatever observes infoOpen shows the information.
        // It is disabled while busy is true.
        AppButton({ infoOpen.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(stringResource(R.string.premium_subscribe)) }
    }
}

@Composable
internal fun ScheduleFutureNotice() {
    TidyCard { Caption(stringResource(R.string.schedule_forecast)) }
}

@Composable
internal fun ScheduleEmpty() {
    TidyCard { Caption(stringResource(R.string.schedule_empty)) }
}

/** Heading above the tasks completed on the chosen day. */
@Composable
internal fun CompletedAt() {
    Text(stringResource(R.string.schedule_completed), color = muted, fontSize = 13.sp)
}

/** A task completed on the chosen day, shown as on History but without opening anything. */
@Composable
internal fun RecordedRow(entry: Win, state: State<UiState>) {
    // Reading state.value here makes the row recompose when the UI state changes, so the rooms
    // passed on stay current.
    HomeHistoryRow(entry, state.value.rooms, false) {}
}
