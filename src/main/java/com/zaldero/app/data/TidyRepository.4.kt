package com.zaldero.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.zaldero.app.domain.cleaningChallenges
import com.zaldero.app.domain.resetChallengeChecks
import com.zaldero.app.domain.updateChallengeCheck
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * DataStore allows one instance per file name per process, so this delegate stays top-level.
 */
private val Context.dataStore by preferencesDataStore(name = "tidy")

class TidyRepository(
    context: Context,
) {
    private val store: DataStore<Preferences> = context.applicationContext.dataStore
    private val lock = Mutex()
    private val challengeChecksKey = stringSetPreferencesKey("cleaning_challenge_checks")

    // The mutex makes the active-object check and the edit one step for calls on this instance. It
    // is not reentrant, so these methods must not call each other while holding it.
    suspend fun checkChallenge(objectId: String, challengeId: String, itemId: String, checked: Boolean): Preferences = lock.withLock {
        // Throws IllegalArgumentException before any write when objectId is not the active one.
        require(activeObjectId() == objectId)
        val challenge = requireNotNull(cleaningChallenges.firstOrNull { it.id == challengeId })
        // A missing key starts from an empty set. Returns the Preferences as they stand after this
        // write.
        store.edit { data ->
            data[challengeChecksKey] = updateChallengeCheck(
                checks = data[challengeChecksKey] ?: emptySet(),
                objectId = objectId,
                challenge = challenge,
                day = LocalDate.now(),
                itemId = itemId,
                checked = checked,
            )
        }
    }

    suspend fun resetChallenge(objectId: String, challengeId: String): Preferences = lock.withLock {
        require(activeObjectId() == objectId)
        val challenge = requireNotNull(cleaningChallenges.firstOrNull { it.id == challengeId })
        store.edit { data ->
            data[challengeChecksKey] = resetChallengeChecks(
                checks = data[challengeChecksKey] ?: emptySet(),
                objectId = objectId,
                challenge = challenge,
                day = LocalDate.now(),
            )
        }
    }
}
