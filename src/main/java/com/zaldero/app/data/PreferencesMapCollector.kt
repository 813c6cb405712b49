package com.zaldero.app.data

import androidx.datastore.preferences.core.Preferences
import com.zaldero.app.domain.Preferences as DomainPreferences
import com.zaldero.app.domain.normalizeDisplayName
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class PreferencesMapCollector(
    private val downstream: FlowCollector<DomainPreferences>,
    private val repository: TidyRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Missing or out-of-range values fall back to their defaults.
        val m = value
        // Only 5, 10 or 15 are kept. Any other stored budget, such as 7, becomes 10.
        val budget = (m[repository.budgetKey] ?: 10).let { if (it in listOf(5, 10, 15)) it else 10 }
        val energy = (m[repository.energyKey] ?: 2).coerceIn(1, 3)
        val reminders = m[repository.remindersKey] ?: false
        val reminderHour = (m[repository.hourKey] ?: 20).coerceIn(0, 23)
        val reminderMinute = (m[repository.minuteKey] ?: 0).coerceIn(0, 59)
        val theme = (m[repository.themeKey] ?: "system").let {
            if (it in listOf("system", "light", "dark")) it else "system"
        }
        val tutorialSeen = m[repository.tutorialSeenKey] ?: false
        val showMascot = m[repository.showMascotKey] ?: true
        val mascotAnimations = m[repository.mascotAnimationsKey] ?: true
        val onlyAvailableTasks = m[repository.onlyAvailableKey] ?: false
        val secureScreen = m[repository.secureScreenKey] ?: false
        // If normalizeDisplayName throws, the name becomes empty and the rest of the snapshot
        // still emits.
        val displayName = runCatching {
            normalizeDisplayName(m[repository.displayNameKey].orEmpty())
        }.getOrDefault("")
        val photoPath = m[repository.photoKey].orEmpty()
        val onboardingDone = m[repository.onboardDoneKey] ?: false
        // Clamped to 0..4, so a stored 7 becomes 4.
        val onboardingStep = (m[repository.onboardStepKey] ?: 0).coerceIn(0, 4)
        val onboardingRoomId = m[repository.onboardRoomKey] ?: ""
        // Takes the raw stored values, not the clamped ones above. A missing onboardDoneKey counts
        // as false, and the step is passed unclamped.
        val welcomeSeen = restoredWelcomeSeen(
            m[repository.welcomeSeenKey],
            m[repository.onboardDoneKey] == true,
            m[repository.onboardStepKey] ?: 0,
            m[repository.displayNameKey],
        )
        val morningReminders = m[repository.morningEnabledKey] ?: false
        val morningHour = (m[repository.morningHourKey] ?: 8).coerceIn(0, 23)
        val morningMinute = (m[repository.morningMinuteKey] ?: 0).coerceIn(0, 59)
        val challengeChecks = m[repository.challengeChecksKey] ?: emptySet()
        // Unlike the other fields, unreadable vacation JSON throws here and ends the collection.
        val vacation = m[repository.vacationKey]?.let { vacationFromJson(JSONObject(it)) }
        downstream.emit(DomainPreferences(
            budget, energy, reminders, reminderHour, reminderMinute, theme,
            tutorialSeen, showMascot, mascotAnimations, onlyAvailableTasks,
            secureScreen, displayName, photoPath, onboardingDone, onboardingStep,
            onboardingRoomId, welcomeSeen, morningReminders, morningHour,
            morningMinute, challengeChecks, vacation))
    }
}
