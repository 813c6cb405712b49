package com.zaldero.app.domain

import kotlin.math.ceil

/** Completed wins and activity figures for a range of days. */
data class CleaningStatistics(
    val wins: List<Win>,
    val startDay: Long,
    val endDay: Long,
    val estimatedMinutes: Long,
    val activeDays: Int,
    val longestStreak: Int,
    val buckets: List<ActivityBucket>
) {
    val completed: Int
        get() = wins.size
    /**
     * Wins without recorded seconds add nothing, so this can undercount time spent.
     */
    val actualSeconds: Long
        get() = wins.mapNotNull { it.actualSeconds }.sum()

    fun completedInRoom(room: String): Int = wins.count { it.room == room }
}

/**
 * Statistics for the [period] ending on [today]; all time starts at the earliest win. Wins outside
 * the window are left out, and the window is split into at most about 30 buckets.
 */
fun statisticsFromCompletions(history: List<Win>, today: Long, period: StatsPeriod): CleaningStatistics {
    val start = period.days?.let { today - it + 1 } ?: minOf(history.minOfOrNull { it.day } ?: today, today)
    val wins = history.filter { it.day in start..today }
    val days = wins.map { it.day }.toSortedSet()
    var longest = 0
    var run = 0
    var previous: Long? = null
    for (day in days) {
        run = if (previous == day - 1) run + 1 else 1
        longest = maxOf(longest, run)
        previous = day
    }
    val bucketSize = ceil((today - start + 1) / 30.0).toLong().coerceAtLeast(1)
    val bucketCount = 1 + ((today - start) / bucketSize).toInt()
    val counts = IntArray(bucketCount)
    wins.forEach { counts[((it.day - start) / bucketSize).toInt()]++ }
    return CleaningStatistics(
        wins = wins,
        startDay = start,
        endDay = today,
        estimatedMinutes = wins.sumOf { it.minutes.toLong() },
        activeDays = days.size,
        longestStreak = longest,
        buckets = (0 until bucketCount).map { index ->
            ActivityBucket(start + index * bucketSize, minOf(start + (index + 1) * bucketSize - 1, today), counts[index])
        },
    )
}
