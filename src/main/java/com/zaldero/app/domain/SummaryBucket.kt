package com.zaldero.app.domain

/** Completed and planned counts within an inclusive range of days. */
data class SummaryBucket(
    val startDay: Long,
    val endDay: Long,
    val completed: Int,
    val planned: Int,
)
