/*
 * Holds one room's task count, due-task count and chosen status.
 */
package com.zaldero.app.domain

data class HomeRoomState(
    val tasks: Int = 0,
    val available: Int = 0,
    val condition: CleaningStatus? = null,
)
