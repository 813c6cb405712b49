package com.zaldero.app.domain

/** Completions within a range of days. */
data class ActivityBucket(
    val startDay: Long,
    val endDay: Long,
    val completed: Int,
)
