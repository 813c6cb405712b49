/*
 * Builds a statistics dashboard for a period ending today. It picks a start day, splits the range
 * into equal buckets of whole days and counts each bucket's completed wins and planned
 * occurrences, which it estimates from each task's schedule. Wins first pass through homeHistory.
 * Days are epoch-day numbers, and the zone converts creation timestamps and hour-based schedules.
 * It also returns the previous period's completions, the five most completed titles, the best day
 * and all-time totals.
 */
package com.zaldero.app.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.ceil

data class SummaryDashboard(
    val startDay: Long,
    val endDay: Long,
    val buckets: List<SummaryBucket>,
    val completed: Int,
    val planned: Int,
    val previousCompleted: Int,
    val topTasks: List<SummaryTaskType>,
    val bestDay: Long?,
    val bestDayCompleted: Int,
    val allTimeCompleted: Int,
    val allTimeActiveDays: Int,
    val allTimeDays: Long,
)

fun summaryDashboard(
    tasks: List<Task>,
    history: List<Win>,
    today: Long,
    period: StatsPeriod,
    titles: Map<String, String> = emptyMap(),
    zone: ZoneId = ZoneId.systemDefault(),
): SummaryDashboard {
    val wins = homeHistory(history, today)
    /**
     * Earliest day seen among wins and task creation or scheduled days; with no data at all it
     * falls back to a week ending today.
     */
    val firstKnownDay = (wins.map { it.day } + tasks.mapNotNull { it.createdDay(zone) ?: it.scheduledDay }).minOrNull() ?: (today - 6)
    /**
     * Without a day count the range starts at the earliest known day, clamped to today; with days
     * = 7 and today = 100, start is 94.
     */
    val start = period.days?.let { today - it + 1 } ?: minOf(firstKnownDay, today)
    // At most about 30 buckets, each covering bucketSize days
    val bucketSize = ceil((today - start + 1) / 30.0).toLong().coerceAtLeast(1)
    /**
     * Example: a 45-day range gives bucketSize = ceil(45 / 30) = 2 and bucketCount = 1 + 44 / 2 =
     * 23; the last bucket is clipped to today.
     */
    val bucketCount = 1 + ((today - start) / bucketSize).toInt()
    val completed = IntArray(bucketCount)
    val planned = IntArray(bucketCount)
    /**
     * Only meaningful for days from start through today; other days give indexes outside the
     * arrays.
     */
    fun bucket(day: Long) = ((day - start) / bucketSize).toInt()
    fun addPlanned(firstKnown: Long, day: Long) {
        if (firstKnown <= day && day <= today) planned[bucket(day)]++
    }

    /**
     * Earlier wins stay out of the buckets but still feed completion days, the previous period and
     * the all-time totals.
     */
    val selectedWins = wins.filter { it.day >= start }
    selectedWins.forEach { completed[bucket(it.day)]++ }
    /**
     * Latest completion day per task, used to anchor tasks chained after another task.
     */
    val completionDaysByTask = wins.groupBy { it.taskId }.mapValues { (_, taskWins) -> taskWins.maxOf { it.day } }
    tasks.forEach { task ->
        var day = task.dueOverrideDay ?: task.scheduledDay ?: task.createdDay(zone) ?: return@forEach
        // A chained task is due no earlier than its predecessor's latest completion plus
        // delayDays; if the predecessor has no wins, the task adds nothing.
        if (task.afterTaskId != null) day = maxOf(day, (completionDaysByTask[task.afterTaskId] ?: return@forEach) + task.delayDays)
        // Counting begins no earlier than the range start or the task's creation day.
        val firstKnown = maxOf(start, task.createdDay(zone) ?: day)
        when {
            task.isOneTime -> addPlanned(firstKnown, day)
            task.repeatUnit in listOf("days", "weeks") -> {
                val interval = task.frequency * if (task.repeatUnit == "weeks") 7L else 1L
                for (index in 0 until bucketCount) {
                    val bucketStart = maxOf(start + index * bucketSize, firstKnown, day)
                    val bucketEnd = minOf(start + (index + 1) * bucketSize - 1, today)
                    if (bucketStart <= bucketEnd) {
                        // First occurrence on or after bucketStart, then count occurrences up to bucketEnd
                        val firstDueInBucket = day + ((bucketStart - day + interval - 1) / interval) * interval
                        if (firstDueInBucket <= bucketEnd) planned[index] += ((bucketEnd - firstDueInBucket) / interval + 1).toInt()
                    }
                }
            }
            task.repeatUnit == "hours" -> {
                // Hour schedules are anchored at local midnight of the due day.
                val firstMillis = LocalDate.ofEpochDay(day).atStartOfDay(zone).toInstant().toEpochMilli()
                val interval = task.frequency * 3_600_000L
                for (index in 0 until bucketCount) {
                    val bucketStart = maxOf(start + index * bucketSize, firstKnown, day)
                    val bucketEnd = minOf(start + (index + 1) * bucketSize - 1, today)
                    if (bucketStart <= bucketEnd) {
                        // Same counting as for days, but in milliseconds over [startMillis, endMillis)
                        val startMillis = LocalDate.ofEpochDay(bucketStart).atStartOfDay(zone).toInstant().toEpochMilli()
                        val endMillis = LocalDate.ofEpochDay(bucketEnd + 1).atStartOfDay(zone).toInstant().toEpochMilli()
                        val firstDueInBucket = firstMillis + ((startMillis - firstMillis + interval - 1) / interval) * interval
                        // endMillis is exclusive, hence the minus one before dividing.
                        if (firstDueInBucket < endMillis) planned[index] += ((endMillis - 1 - firstDueInBucket) / interval + 1).toInt()
                    }
                }
            }
            else -> {
                var date = day
                // Other units step through nextDueDay; addPlanned drops dates before firstKnown,
                // and the loop ends once a date passes today.
                while (date <= today) { addPlanned(firstKnown, date); date = nextDueDay(task, date) }
            }
        }
    }
    /**
     * Same length directly before start; with start 94 and today 100, it covers days 87 to 93.
     */
    val previousStart = start - (today - start + 1)
    val previousCompleted = if (period == StatsPeriod.ALL) 0 else wins.count { it.day in previousStart until start }
    /**
     * Titles are grouped ignoring case and surrounding spaces, and the titles map wins over the
     * stored title; ties in count are ordered by title.
     */
    val topTasks = selectedWins
        .groupBy { (titles[it.taskId] ?: it.title).trim().lowercase() }
        .values
        .map { SummaryTaskType(titles[it.first().taskId] ?: it.first().title, it.size) }
        .sortedWith(compareByDescending<SummaryTaskType> { it.completed }.thenBy { it.title })
        .take(5)
    /**
     * On equal counts the later day is chosen.
     */
    val bestDay = selectedWins.groupBy { it.day }.maxWithOrNull(compareBy<Map.Entry<Long, List<Win>>> { it.value.size }.thenBy { it.key })
    /**
     * With no wins allTimeDays is 1.
     */
    val firstWinDay = wins.minOfOrNull { it.day } ?: today
    return SummaryDashboard(
        startDay = start,
        endDay = today,
        buckets = (0 until bucketCount).map { index ->
            SummaryBucket(start + index * bucketSize, minOf(start + (index + 1) * bucketSize - 1, today), completed[index], planned[index])
        },
        completed = selectedWins.size,
        planned = planned.sum(),
        previousCompleted = previousCompleted,
        topTasks = topTasks,
        bestDay = bestDay?.key,
        bestDayCompleted = bestDay?.value?.size ?: 0,
        allTimeCompleted = wins.size,
        allTimeActiveDays = wins.map { it.day }.distinct().size,
        allTimeDays = today - firstWinDay + 1,
    )
}

/**
 * Converts createdAt milliseconds to the local epoch day in the zone; null when createdAt is
 * absent.
 */
private fun Task.createdDay(zone: ZoneId): Long? = createdAt?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate().toEpochDay() }
