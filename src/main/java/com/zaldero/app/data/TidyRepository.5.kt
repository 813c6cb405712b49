package com.zaldero.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.withTransaction

import com.zaldero.app.BuildConfig
import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.normalizeRoomName
import com.zaldero.app.domain.Preferences as AppPreferences
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    private val dao: TidyDao,
    private val store: DataStore<Preferences>,
    val premiumAccess: PremiumAccess,
    private val database: TidyDatabase,
) {
    private val lock = Mutex()

    private val photoKey = stringPreferencesKey("bedroom_photo_path")
    private val debugInstallKey = longPreferencesKey("debug_install_stamp")

    private val objects: Flow<List<HomeObject>> = dao.observeObjects().map { rows ->
        rows.map { it.toHomeObject() }
    }

    /**
     * Lighting defaults to true when unset; reminderTime stays null.
     */
    private val preferences: Flow<AppPreferences> = store.data.map { lightingDefault ->
        AppPreferences(
            roomLightingDefault = lightingDefault[lightingKey] ?: true,
            reminderTime = lightingDefault[reminderTimeKey],
        )
    }

    // Clears all stored data and records the new install stamp when a reset is due;
    // returns whether the reset happened.
    suspend fun resetForDebugInstall(installedStamp: Long): Boolean = lock.withLock {
        // The stored stamp is null when none has been recorded yet.
        val reset = shouldResetDebugInstall(
            BuildConfig.DEBUG,
            store.data.first()[debugInstallKey],
            installedStamp,
        )
        if (reset) {
            // The clears run in one transaction so a failure leaves no half-wiped database.
            database.withTransaction {
                dao.clearSession()
                dao.clearWins()
                dao.clearTasks()
                dao.clearRooms()
                dao.clearObjects()
            }
            // The stamp is written after clear() so it survives the wipe of every other
            // preference.
            store.edit {
                it.clear()
                it[debugInstallKey] = installedStamp
            }
        }
        reset
    }

    suspend fun setPhotoPath(path: String) {
        store.edit { it[photoKey] = path }
    }

    suspend fun addObject(value: String) {
        // The lock keeps two concurrent adds from both reading the same count and passing the
        // limit together, and keeps adds out of a reset.
        lock.withLock {
            val name = normalizeRoomName(value)
            // The limit check, insert and select share one transaction, so a thrown
            // PremiumRequiredException rolls back and nothing is written.
            database.withTransaction {
                val access = premiumAccess
                val count = dao.objects().size
                if (!access.canCreateObject(count)) throw PremiumRequiredException()
                val id = "object-${UUID.randomUUID()}"
                dao.insertObject(ObjectEntity(id, name, isDefault = false))
                dao.selectObject(id)
            }
        }
    }
}
