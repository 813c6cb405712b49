package com.zaldero.app.data

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.zaldero.app.domain.EnergyLevel
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.ThemeMode
import com.zaldero.app.domain.beginVacation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Exposes Room data and DataStore preferences as flows, and serializes the multi-step updates
 * behind one lock.
 */
class TidyRepository(
    context: Context,
    private val database: TidyDatabase
) {
    private val store = context.tidyPreferences
    private val dao = database.tidyDao()
    /**
     * Serializes initialize and startVacation so the vacation read and write cannot interleave.
     * Mutex is not reentrant, so code holding it must not call either method again.
     */
    private val lock = Mutex()
    val premiumAccess = PremiumAccess(false, false)
    private val vacationKey = PreferencesKeys.stringKey("vacation")
    private val vacationResumeKey = PreferencesKeys.stringKey("vacation-resume")
    private val themeKey = PreferencesKeys.stringKey("theme")
    private val challengeChecksKey = PreferencesKeys.stringSetKey("challenge-checks")
    private val tutorialSeenKey = PreferencesKeys.booleanKey("tutorial-seen")
    private val showMascotKey = PreferencesKeys.booleanKey("show-mascot")
    private val mascotAnimationsKey = PreferencesKeys.booleanKey("mascot-animations")
    private val onlyAvailableKey = PreferencesKeys.booleanKey("only-available-tasks")
    private val secureScreenKey = PreferencesKeys.booleanKey("secure-screen")
    private val displayNameKey = PROFILE_NAME_KEY
    private val photoKey = PROFILE_PHOTO_KEY

    private val onboardDoneKey = PreferencesKeys.booleanKey("onboarding-done")
    private val welcomeSeenKey = PreferencesKeys.booleanKey("welcome-seen")
    private val onboardStepKey = PreferencesKeys.intKey("onboarding-step")
    private val onboardRoomKey = PreferencesKeys.stringKey("onboarding-room")
    private val budgetKey = PreferencesKeys.intKey("budget")
    private val energyKey = PreferencesKeys.intKey("energy")
    private val remindersKey = PreferencesKeys.booleanKey("reminders")
    private val hourKey = PreferencesKeys.intKey("hour")
    private val minuteKey = PreferencesKeys.intKey("minute")
    private val morningEnabledKey = PreferencesKeys.booleanKey("morning-reminders")
    private val morningHourKey = PreferencesKeys.intKey("morning-hour")
    private val morningMinuteKey = PreferencesKeys.intKey("morning-minute")
    private val debugInstallKey = PreferencesKeys.longKey("debug-install-stamp")

    val tasks = dao.observeTasks().map { tasks -> tasks.map { it.model() } }
    val objects = dao.observeObjects().map { objects -> objects.map { it.model() } }
    val rooms = dao.observeRooms().map { rooms -> rooms.map { it.model() } }
    val wins = dao.observeWins().map { wins -> wins.map { it.model() } }
    val session = dao.observeSession().map { it.model() }
    /**
     * Missing keys fall back to the defaults below. A stored energy index outside EnergyLevel maps
     * to tired, and a missing one stays null. Malformed vacation JSON throws JSONException from
     * this flow.
     */
    val preferences = store.data.map { p ->
        com.zaldero.app.domain.Preferences(
            vacation = p[vacationKey]?.let { parseVacation(JSONObject(it)) },
            vacationResume = p[vacationResumeKey]?.let { parseVacationResume(JSONObject(it)) },
            theme = enumOr(p[themeKey], ThemeMode.system),
            hasSeenTutorial = p[tutorialSeenKey] ?: false,
            showTutorialMascot = p[showMascotKey] ?: true,
            tutorialMascotAnimations = p[mascotAnimationsKey] ?: true,
            onlyAvailableTasksAllowed = p[onlyAvailableKey] ?: false,
            secureScreenEnabled = p[secureScreenKey] ?: true,
            displayName = p[displayNameKey].orEmpty(),
            photoUri = p[photoKey],
            onboardingDone = p[onboardDoneKey] ?: false,
            welcomeSeen = p[welcomeSeenKey] ?: false,
            onboardingStep = p[onboardStepKey] ?: 0,
            onboardingRoom = p[onboardRoomKey],
            energy = p[energyKey]?.let { EnergyLevel.values().getOrElse(it) { EnergyLevel.tired } },
            budgetMinutes = p[budgetKey],
            scheduledReminders = p[remindersKey] ?: false,
            reminderHour = p[hourKey] ?: 19,
            reminderMinute = p[minuteKey] ?: 30,
            morningRemindersEnabled = p[morningEnabledKey] ?: false,
            morningReminderHour = p[morningHourKey] ?: 18,
            morningReminderMinute = p[morningMinuteKey] ?: 0
        )
    }

    suspend fun initialize() {
        lock.withLock {
            // Query the rooms once so the database is opened before use.
            dao.rooms()
            finishVacationResumeUnlocked()
        }
    }

    suspend fun startVacation(today: Long) {
        lock.withLock {
            // Checked before any read or write, so a refused start leaves the stored state
            // untouched.
            if (!premiumAccess.canStartVacation()) throw PremiumRequiredException()
            // Runs under the same lock as in initialize, so any pending resume is settled before
            // the vacation check below reads preferences.
            finishVacationResumeUnlocked()
            // A vacation that is already running is left as it is, so calling this twice starts
            // only one.
            if (preferences.first().vacation != null) return
            val activeTasks = dao.tasks().map { it.model() }
            val completed = dao.wins().map { it.model() }
            val vacation = beginVacation(activeTasks, completed, today)
            // Stored as a JSON string that the preferences flow parses back into the vacation.
            store.edit { it[vacationKey] = vacation.toJson().toString() }
        }
    }

}
