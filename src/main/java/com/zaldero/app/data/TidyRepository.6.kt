package com.zaldero.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.room.withTransaction
import com.zaldero.app.domain.HomeObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    private val database: TidyDatabase,
    private val dao: TidyDao,
    private val store: DataStore<Preferences>,
) {
    private val lock = Mutex()
    private val welcomeSeenKey = booleanPreferencesKey("welcome_seen")
    private val onboardStepKey = intPreferencesKey("onboarding_step")
    val objects: Flow<List<HomeObject>> = dao.observeObjects().map { it.map(ObjectEntity::domain) }

    suspend fun selectObject(id: String) {
        // The mutex runs selections one at a time. It is not reentrant, so calling this from
        // inside the lock would suspend forever.
        lock.withLock {
            database.withTransaction {
                // An unknown id throws IllegalArgumentException inside the transaction, so no
                // selection change is written.
                require(dao.objects().any { it.id == id })
                dao.selectObject(id)
            }
        }
    }

    /**
     * Throws if no object is selected.
     */
    private suspend fun activeObjectId(): String =
        requireNotNull(dao.objects().firstOrNull { it.selected }).id

    suspend fun finishWelcome() {
        store.edit { it[welcomeSeenKey] = true }
    }

    suspend fun onboardingStep(step: Int) {
        // Steps outside 0..4 throw before the store is edited.
        require(step in 0..4)
        store.edit { it[onboardStepKey] = step }
    }
}
