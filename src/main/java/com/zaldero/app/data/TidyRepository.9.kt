package com.zaldero.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.withTransaction
import com.zaldero.app.domain.presetRoom
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    private val database: TidyDatabase,
    private val store: DataStore<Preferences>,
) {
    val dao = database.dao()
    private val lock = Mutex()

    private val tutorialSeenKey = booleanPreferencesKey("tutorialSeen")
    private val onboardRoomKey = stringPreferencesKey("onboardRoom")

    /**
     * Shares a lock with deleteRoom, so the two never run at the same time.
     */
    suspend fun addRoom(icon: String): String = lock.withLock {
        val room = presetRoom("room-${UUID.randomUUID()}", icon)
            .copy(objectId = activeObjectId())
        database.withTransaction {
            // New rooms go after the highest existing position.
            val nextPosition = (dao.rooms().maxOfOrNull { it.position } ?: -1) + 1
            // With no rooms the first gets 0; existing positions 0 and 3 give 4.
            dao.insertRooms(listOf(room.entity(nextPosition)))
        }
        room.id
    }

    suspend fun finishTutorial() {
        store.edit { it[tutorialSeenKey] = true }
    }

    /**
     * Returns the preferences as they stand after the onboarding-room edit, which runs even when
     * the id matched no room.
     */
    suspend fun deleteRoom(id: String): Preferences = lock.withLock {
        database.withTransaction {
            val exists = dao.rooms().any { it.id == id }
            // Only leaves the transaction; the preferences edit below still runs.
            if (!exists) return@withTransaction
            // A running session that touches this room is dropped along with it.
            val activeInRoom = dao.session()?.let { entity ->
                sessionFromJson(entity.json).tasks.any { it.room == id }
            } == true
            if (activeInRoom) dao.clearSession()
            dao.unlinkRoomChildren(id)
            dao.deleteRoomTasks(id)
            dao.deleteRoomHistory(id)
            dao.deleteRoom(id)
        }
        // Done outside the database transaction, so a failure here leaves the room already
        // deleted.
        store.edit {
            if (it[onboardRoomKey] == id) it.remove(onboardRoomKey)
        }
    }

}
