package com.zaldero.app

import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.Session
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win

internal fun TidyViewModel.loadUiState(
    tasks: List<Task>,
    wins: List<Win>,
    session: Session?,
    preferences: Preferences,
    rooms: List<TidyRoom>
): UiState {
    // The leading false is positional; objects and premium keep UiState defaults until
    // filterUiState sets them.
    return UiState(
        false,
        tasks = tasks,
        wins = wins,
        session = session,
        preferences = preferences,
        rooms = rooms
    )
}
