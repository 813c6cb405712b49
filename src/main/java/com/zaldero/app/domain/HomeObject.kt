package com.zaldero.app.domain

data class HomeObject(val id: String, val name: String, val selected: Boolean = false) {
    init {
        require(validRoomId(id))
        // The name must already be normalized; an unnormalized one fails here.
        require(name == normalizeRoomName(name))
    }
}
