package com.zaldero.app.domain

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
