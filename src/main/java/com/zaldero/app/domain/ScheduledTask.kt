package com.zaldero.app.domain

/**
 * A task listed on a schedule day. available is true only for a task that can be completed now.
 */
data class ScheduledTask(
    val task: Task,
    val dueDay: Long,
    val available: Boolean,
)
