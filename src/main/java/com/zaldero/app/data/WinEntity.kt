package com.zaldero.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zaldero.app.domain.Win

/** A record of one completed task, with the task's title, room and minutes copied in. */
@Entity(tableName = "wins", indices = [Index(value = ["taskId", "at"], unique = true)])
data class WinEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val taskId: String,
    val title: String,
    val room: String,
    val minutes: Int,
    val at: Long,
    /** Day key for [at]. */
    val day: Long,
    /** Measured duration in seconds, or null when unknown. */
    val actualSeconds: Long? = null,
) {
    /**
     * Positional call, so keep this argument order in step with Win's constructor. The database id
     * is not carried over.
     */
    fun model() = Win(taskId, title, room, minutes, at, day, actualSeconds)
}
