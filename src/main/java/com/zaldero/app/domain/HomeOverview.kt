package com.zaldero.app.domain

/**
 * Overview snapshot: rooms keyed by room id, history newest first.
 */
data class HomeOverview(
    val activeTaskIds: Set<String>,
    val rooms: Map<String, HomeRoomState>,
    val history: List<Win>,
)
