package com.zaldero.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.domain.normalizeDisplayName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TidyRepository(private val context: Context) {
    private val store = context.dataStore
    private val themeKey = stringPreferencesKey("theme_mode")
    private val budgetKey = intPreferencesKey("daily_budget")
    private val energyKey = intPreferencesKey("energy_cap")
    private val showMascotKey = booleanPreferencesKey("show_mascot")
    private val mascotAnimationsKey = booleanPreferencesKey("mascot_animations")
    private val onlyAvailableKey = booleanPreferencesKey("only_available_now")
    private val secureScreenKey = booleanPreferencesKey("secure_screen")
    private val displayNameKey = stringPreferencesKey("display_name")

    /**
     * Stored values are re-checked on every read: a budget outside 5, 10 or 15 reads as 10, and
     * energy is clamped, so a stored 7 reads as 3. privacyMode is fixed and never read from the
     * store.
     */
    val preferences: Flow<Preferences> = store.data.map { prefs ->
        Preferences(
            theme = prefs[themeKey] ?: "system",
            dailyBudget = (prefs[budgetKey] ?: 10).takeIf { it in listOf(5, 10, 15) } ?: 10,
            energyCap = (prefs[energyKey] ?: 1).coerceIn(1, 3),
            showMascot = prefs[showMascotKey] ?: true,
            enableMascotAnimations = prefs[mascotAnimationsKey] ?: true,
            onlyAvailableNow = prefs[onlyAvailableKey] ?: true,
            secureScreenEnabled = prefs[secureScreenKey] ?: true,
            privacyMode = "data-saver",
            displayName = normalizeDisplayName(prefs[displayNameKey].orEmpty())
        )
    }

    suspend fun setShowMascot(value: Boolean) {
        store.edit { it[showMascotKey] = value }
    }

    suspend fun setMascotAnimations(value: Boolean) {
        store.edit { it[mascotAnimationsKey] = value }
    }

    suspend fun setOnlyAvailable(value: Boolean) {
        store.edit { it[onlyAvailableKey] = value }
    }

    suspend fun setSecureScreen(value: Boolean) {
        store.edit { it[secureScreenKey] = value }
    }

    suspend fun setDisplayName(value: String) {
        // Normalized on write as well as on read, so the stored name already matches what the flow
        // emits.
        val name = normalizeDisplayName(value)
        store.edit { it[displayNameKey] = name }
    }

    /**
     * Returns the profile image id that was stored before clearing, or an empty string if none was
     * set.
     */
    suspend fun clearLocalProfile(): String {
        var oldProfileImageId = ""
        store.edit { prefs ->
            oldProfileImageId = prefs[profileImageIdKey].orEmpty()
            prefs.remove(displayNameKey)
            prefs.remove(profileImageIdKey)
            prefs.remove(profileImageVersionKey)
            prefs.remove(profileImagePathKey)
            prefs.remove(rewardDisplayNameKey)
            prefs.remove(rewardPhotoUrlKey)
            prefs.remove(rewardAwardedAtKey)
            prefs.remove(rewardRevocationPendingKey)
            prefs.remove(rewardRevokedNoticeKey)
        }
        return oldProfileImageId
    }

    suspend fun setTheme(value: String) {
        // An invalid value throws before anything is written.
        require(value in listOf("system", "light", "dark"))
        store.edit { it[themeKey] = value }
    }

    suspend fun setBudget(value: Int) {
        require(value in listOf(5, 10, 15))
        store.edit { it[budgetKey] = value }
    }

    suspend fun setEnergy(value: Int) {
        require(value in 1..3)
        store.edit { it[energyKey] = value }
    }

    suspend fun setReminder(slot: ReminderSlot, enabled: Boolean, hour: Int, minute: Int) {
        require(hour in 0..23 && minute in 0..59)
        // All three keys go in one edit, so a slot never holds an hour and minute from different
        // calls.
        store.edit { prefs ->
            prefs[slot.enabledKey()] = enabled
            prefs[slot.hourKey()] = hour
            prefs[slot.minuteKey()] = minute
        }
    }

}
