/*
 * Draws one week of a schedule pager as a row of seven tappable day cells, starting from the epoch
 * day that scheduleWeekMonday returns for the page index. The selected day, today, locale and
 * today label are fixed at construction, so cells only change when a new instance is built with
 * new values. Each cell compares its own epoch day with the selected day and with today to pick
 * its colors, its accessibility state and the bar under the number. Taps go back out through the
 * callback held in selectDay, which receives the tapped cell's epoch day.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.domain.scheduleWeekMonday

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * day and today are epoch days, so if neither falls in the shown week, no cell is highlighted and
 * no bar appears.
 */
internal class ScheduleWeekPagerContent(
    private val day: Long,
    private val today: Long,
    private val selectDay: State<(Long) -> Unit>,
    private val locale: Locale,
    private val todayLabel: String,
) {
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // Each cell's date is this start date plus its index; a start of epoch day 19723 gives
        // 19723 through 19729 across the seven cells.
        val shownMonday = LocalDate.ofEpochDay(scheduleWeekMonday(page))
        Row(Modifier.fillMaxWidth()) {
            repeat(7) { index ->
                val date = shownMonday.plusDays(index.toLong())
                val epochDay = date.toEpochDay()
                val selected = epochDay == day
                val isToday = epochDay == today
                // weight(1f) splits the row width evenly. The click handler reads selectDay.value
                // at tap time, so it calls whatever callback the State holds then, not one
                // captured when this cell was composed.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { selectDay.value(epochDay) },
                        )
                        .semantics {
                            // Screen readers hear the full localized date instead of the short
                            // visible text, and today's cell also reports todayLabel as its state.
                            contentDescription = date.format(
                                DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                                    .withLocale(locale),
                            )
                            if (isToday) stateDescription = todayLabel
                        }
                        .padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale),
                        color = if (selected) purple else muted,
                        fontSize = 12.sp,
                    )
                    // Unselected day numbers fall back to the theme's onSurface color rather than
                    // the muted color used for the weekday.
                    Text(
                        text = date.dayOfMonth.toString(),
                        color = if (selected) purple else MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(vertical = 7.dp),
                    )
                    // Small bar under the date, visible only for today
                    Box(
                        Modifier
                            .width(30.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(
                                if (isToday) purple else Color.Transparent,
                            ),
                    )
                }
            }
        }
    }
}
