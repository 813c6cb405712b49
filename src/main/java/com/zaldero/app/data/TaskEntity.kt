/*
 * Room row for the tasks table; model() and Task.entity() in TidyDatabase convert it to and from
 * the domain Task by position.
 */
package com.zaldero.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zaldero.app.domain.Task

/**
 * The defaultValue annotations mirror the migrations' DEFAULT clauses, so Room's schema check
 * passes after migrating.
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val room: String,
    val title: String,
    val minutes: Int,
    val effort: Int,
    val frequency: Int,
    val custom: Boolean,
    val afterTaskId: String? = null,
    @ColumnInfo(defaultValue = "0")
    val delayDays: Int = 0,
    val scheduledDay: Long? = null,
    @ColumnInfo(defaultValue = "days")
    val repeatUnit: String = "days",
    val initialDirt: Int? = null,
    val createdAt: Long? = null,
    val dueOverrideDay: Long? = null,
    @ColumnInfo(defaultValue = "")
    val notes: String = "",
) {
    /**
     * Arguments are positional, so the Int fields minutes, effort and frequency would swap
     * silently if Task's parameter order changed.
     */
    fun model() = Task(
        id,
        room,
        title,
        minutes,
        effort,
        frequency,
        custom,
        afterTaskId,
        delayDays,
        scheduledDay,
        repeatUnit,
        initialDirt,
        createdAt,
        dueOverrideDay,
        notes,
    )
}
