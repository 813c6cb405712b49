package com.zaldero.app.domain

/**
 * Days are epoch-day numbers; startDay to endDay is inclusive, ending today.
 */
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
