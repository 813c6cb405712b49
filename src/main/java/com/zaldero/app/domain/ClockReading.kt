package com.zaldero.app.domain

/** A wall-clock reading with the matching elapsed time and boot count. */
data class ClockReading(
    val epochMs: Long,
    val elapsedMs: Long,
    val bootCount: Int
)
