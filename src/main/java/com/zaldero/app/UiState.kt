/*
 * Holds one immutable snapshot of screen data: tasks, wins, rooms, home objects, session,
 * preferences and premium access. The defaults describe a first load still running, with no data
 * and no load error.
 */
package com.zaldero.app

import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.Session
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win

data class UiState(
    val loading: Boolean = true,
    val tasks: List<Task> = emptyList(),
    val wins: List<Win> = emptyList(),
    val session: Session? = null,
    val preferences: Preferences = Preferences(),
    val loadError: Boolean = false,
    val rooms: List<TidyRoom> = emptyList(),
    val objects: List<HomeObject> = emptyList(),
    val premium: PremiumAccess = PremiumAccess(),
)
