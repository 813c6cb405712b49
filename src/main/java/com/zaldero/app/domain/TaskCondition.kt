/*
 * Bundles a task's cleaning status with its optional dirt level and due timing.
 */
package com.zaldero.app.domain

data class TaskCondition(
    val status: CleaningStatus,
    val dirtFraction: Float?,
    val dueDay: Long?,
    val overdueDays: Long = 0,
    val dueAt: Long? = null,
)
