package com.zaldero.app.data

import com.zaldero.app.domain.Win

/** A record of one completed task, with the task's title, room and minutes copied in. */
data class WinEntity(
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
