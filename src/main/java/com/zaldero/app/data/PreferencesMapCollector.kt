/*
 * Maps one raw DataStore snapshot to a domain Preferences object and passes it downstream. Each
 * setting is read through a key held on TidyRepository and gets a default when absent. Numeric and
 * string settings are clamped or whitelisted into their allowed range, so out-of-range stored
 * values never reach the domain model. The constructor arguments are passed by position, so their
 * order must follow the DomainPreferences constructor.
 */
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
        // Only 5, 10 or 15 are kept. Any other stored budget, such as 7, becomes 10.
        val budget = (value[repository.budgetKey] ?: 10).let { if (it in listOf(5, 10, 15)) it else 10 }
        // coerceIn clamps instead of resetting, unlike budget: a stored 0 becomes 1 and a stored 7
        // becomes 3.
        val energy = (value[repository.energyKey] ?: 2).coerceIn(1, 3)
        val reminders = value[repository.remindersKey] ?: false
        val reminderHour = (value[repository.hourKey] ?: 20).coerceIn(0, 23)
        val reminderMinute = (value[repository.minuteKey] ?: 0).coerceIn(0, 59)
        val theme = (value[repository.themeKey] ?: "system").let {
            if (it in listOf("system", "light", "dark")) it else "system"
        }
        val tutorialSeen = value[repository.tutorialSeenKey] ?: false
        val showMascot = value[repository.showMascotKey] ?: true
        val mascotAnimations = value[repository.mascotAnimationsKey] ?: true
        val onlyAvailableTasks = value[repository.onlyAvailableKey] ?: false
        val secureScreen = value[repository.secureScreenKey] ?: false
        // If normalizeDisplayName throws on a stored name, the name becomes empty and the flow
        // does not fail.
        val displayName = runCatching {
            normalizeDisplayName(value[repository.displayNameKey].orEmpty())
        }.getOrDefault("")
        val photoPath = value[repository.photoKey].orEmpty()
        val onboardingDone = value[repository.onboardDoneKey] ?: false
        val onboardingStep = (value[repository.onboardStepKey] ?: 0).coerceIn(0, 4)
        val onboardingRoomId = value[repository.onboardRoomKey] ?: ""
        // This call takes the raw stored values, not the clamped ones above. The unclamped step,
        // the possibly null name and the possibly null welcome flag all reach restoredWelcomeSeen.
        val welcomeSeen = restoredWelcomeSeen(
            value[repository.welcomeSeenKey],
            value[repository.onboardDoneKey] == true,
            value[repository.onboardStepKey] ?: 0,
            value[repository.displayNameKey],
        )
        val morningReminders = value[repository.morningEnabledKey] ?: false
        val morningHour = (value[repository.morningHourKey] ?: 8).coerceIn(0, 23)
        val morningMinute = (value[repository.morningMinuteKey] ?: 0).coerceIn(0, 59)
        val challengeChecks = value[repository.challengeChecksKey] ?: emptySet()
        // An absent key means no vacation. A present value is parsed and checked by
        // vacationFromJson again on every emitted snapshot.
        val vacation = value[repository.vacationKey]?.let { vacationFromJson(JSONObject(it)) }
        downstream.emit(DomainPreferences(
            budget, energy, reminders, reminderHour, reminderMinute, theme,
            tutorialSeen, showMascot, mascotAnimations, onlyAvailableTasks,
            secureScreen, displayName, photoPath, onboardingDone, onboardingStep,
            onboardingRoomId, welcomeSeen, morningReminders, morningHour,
            morningMinute, challengeChecks, vacation))
    }
}
