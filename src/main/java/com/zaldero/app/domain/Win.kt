/*
 * Immutable value record compared by its fields; actualSeconds defaults to null.
 */
package com.zaldero.app.domain

data class Win(
    val taskId: String,
    val title: String,
    val room: String,
    val minutes: Int,
    val at: Long,
    val day: Long,
    val actualSeconds: Long? = null,
)
