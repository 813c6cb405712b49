package com.zaldero.app.domain

/**
 * rooms and cards count the home's rooms and tasks where the caller fills them in; a home has one
 * member, its owner.
 */
data class HomeObject(
    val id: String,
    val name: String,
    val selected: Boolean = false,
    val rooms: Int = 0,
    val cards: Int = 0,
    val memberships: Int = 1,
) {
    init {
        require(validRoomId(id))
        // The name must already be normalized; an unnormalized one fails here.
        require(name == normalizeRoomName(name))
    }
}
