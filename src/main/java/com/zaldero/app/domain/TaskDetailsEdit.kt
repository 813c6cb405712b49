/*
 * Describes a partial task edit in which each non-null field replaces the task's value and each
 * null keeps it.
 */
package com.zaldero.app.domain

data class TaskDetailsEdit(
    val room: String? = null,
    val frequency: Int? = null,
    val repeatUnit: String? = null,
    val dueDay: Long? = null,
    val initialDirt: Int? = null,
    val notes: String? = null,
    val title: String? = null,
)
