package com.zaldero.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.room.withTransaction
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.presetRoom
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    private val database: TidyDatabase,
    private val store: DataStore<Preferences>,
) {
    private val dao: TidyDao
    /**
     * Lets only one onboardingRoom call read and save the id at a time, so concurrent calls share
     * one id.
     */
    private val lock = Mutex()

    private val tutorialSeenKey: Preferences.Key<Boolean>
    private val onboardDoneKey: Preferences.Key<Boolean>
    private val onboardStepKey: Preferences.Key<Int>
    private val onboardRoomKey: Preferences.Key<String>

    private val tasks: Flow<List<Task>>
    private val rooms: Flow<List<TidyRoom>>
    private val preferences: Flow<com.zaldero.app.domain.Preferences>

    /** Returns the onboarding room's id, creating the room from its preset if it does not exist yet. */
    suspend fun onboardingRoom(icon: String): String =
        lock.withLock {
            val prefs = preferences.first()
            // A blank stored id means no onboarding room yet; otherwise the stored id is reused,
            // so repeated calls return the same room.
            val id = prefs.onboardingRoomId.ifBlank { "room-${UUID.randomUUID()}" }
            // Saved before the insert, so a later call after a failed transaction retries with
            // this id.
            store.edit { it[onboardRoomKey] = id }
            database.withTransaction {
                if (dao.rooms().none { it.id == id }) {
                    val room = presetRoom(id, icon).copy(activeObjectId = activeObjectId())
                    // Appends after the highest position; with no rooms, the new room gets
                    // position 0.
                    val position = (dao.rooms().maxOfOrNull { it.position } ?: -1) + 1
                    dao.insertRooms(listOf(room.entity(position)))
                }
            }
            onboardingStep(3)
            id
        }

    suspend fun finishOnboarding() {
        // A failed require throws IllegalArgumentException before any flag is written.
        require(preferences.first().displayName.isNotBlank())
        require(dao.rooms().isNotEmpty())
        require(dao.tasks().isNotEmpty())
        store.edit {
            it[onboardDoneKey] = true
            it[tutorialSeenKey] = true
            it[onboardStepKey] = 0
            it.remove(onboardRoomKey)
        }
    }

}
