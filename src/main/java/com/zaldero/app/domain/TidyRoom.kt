/*
 * Room record that throws on creation for an invalid id or objectId, an unnormalized name or an
 * icon outside roomIcons.
 */
package com.zaldero.app.domain

data class TidyRoom(
    val id: String,
    val name: String,
    val icon: String,
    val custom: Boolean = false,
    val objectId: String = "home-default",
) {
    init {
        require(validRoomId(id))
        require(name == normalizeRoomName(name))
        require(icon in roomIcons)
        require(validRoomId(objectId))
    }
}
