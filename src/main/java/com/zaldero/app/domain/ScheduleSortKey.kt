/*
 * Holds the values sortSchedule compares, and null dates sort after any date.
 */
package com.zaldero.app.domain

data class ScheduleSortKey(
    val id: String,
    val title: String,
    val room: String,
    val dueDay: Long?,
    val createdAt: Long?,
)
