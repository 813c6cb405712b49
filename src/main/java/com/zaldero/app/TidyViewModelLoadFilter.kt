/*
 * Narrows a loaded UiState to the selected home's rooms and the tasks and wins in those rooms,
 * recounts every home's rooms and tasks, and sets premium.
 */
package com.zaldero.app

import com.zaldero.app.domain.HomeObject

internal fun TidyViewModel.filterUiState(all: UiState, objects: List<HomeObject>): UiState {
    val selectedId = objects.firstOrNull(HomeObject::selected)?.id
    // With no selected home, selectedId is null, so only rooms whose objectId is null survive.
    val filteredRooms = all.rooms.filter { it.objectId == selectedId }
    val roomIds = filteredRooms.map { it.id }.toSet()
    return all.copy(
        rooms = filteredRooms,
        tasks = all.tasks.filter { it.room in roomIds },
        wins = all.wins.filter { it.room in roomIds },
        // Each home counts its own rooms and tasks from the unscoped lists.
        objects = objects.map { home ->
            val ids = all.rooms.filter { it.objectId == home.id }.map { it.id }.toSet()
            home.copy(rooms = ids.size, cards = all.tasks.count { it.room in ids })
        },
        premium = repository.premiumAccess
    )
}
