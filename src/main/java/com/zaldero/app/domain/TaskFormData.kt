/*
 * Carries raw task editor fields that applyTaskForm trims, checks and copies onto a task.
 */
package com.zaldero.app.domain

data class TaskFormData(
    val title: String,
    val notes: String,
    val roomId: String,
    val frequency: Int,
    val repeatUnit: String,
    val scheduledDay: Long,
    val initialDirt: Int,
)
