/*
 * Pairs a task copy with its frozen due day and last completion time.
 */
package com.zaldero.app.domain

data class VacationTask(
    val task: Task,
    val dueDay: Long,
    val completedAt: Long?,
)
