/*
 * Immutable navigation state whose constructor ties a room id to the ROOM page; openRoom remembers
 * whether the room came from ALL_TASKS, and back returns there, otherwise to OVERVIEW.
 */
package com.zaldero.app.domain

import java.io.Serializable

/** Overview navigation state: the current page, the open room and where a room returns to. */
data class HomeLocation(
    val page: HomePage = HomePage.OVERVIEW,
    val roomId: String? = null,
    val roomBack: HomePage = HomePage.OVERVIEW,
) : Serializable {
    init {
        require((page == HomePage.ROOM) == (roomId != null))
        require(roomId == null || validRoomId(roomId))
        require(roomBack == HomePage.OVERVIEW || roomBack == HomePage.ALL_TASKS)
    }

    val depth get() = when (page) {
        HomePage.OVERVIEW -> 0
        // A room opened from ALL_TASKS sits one level below that page, so depth is 2.
        HomePage.ROOM -> if (roomBack == HomePage.ALL_TASKS) 2 else 1
        else -> 1
    }

    fun openRoom(id: String): HomeLocation =
        HomeLocation(HomePage.ROOM, id, if (page == HomePage.ALL_TASKS) HomePage.ALL_TASKS else HomePage.OVERVIEW)

    fun back(): HomeLocation = if (page == HomePage.ROOM) HomeLocation(roomBack) else HomeLocation()
}
