/*
 * Preferences edit that stores one reminder's enabled flag, hour and minute without checking their
 * range; the slot selects which of the repository's two key triples is written.
 */
package com.zaldero.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.zaldero.app.domain.ReminderSlot

internal class SetReminderAction(
    private val slot: ReminderSlot,
    private val repository: TidyRepository,
    private val enabled: Boolean,
    private val hour: Int,
    private val minute: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        when (slot) {
            ReminderSlot.MORNING -> {
                preferences[repository.morningEnabledKey] = enabled
                preferences[repository.morningHourKey] = hour
                preferences[repository.morningMinuteKey] = minute
            }
            // Evening values go to the keys without the morning prefix, so code that reads the
            // evening reminder must read these keys.
            ReminderSlot.EVENING -> {
                preferences[repository.remindersKey] = enabled
                preferences[repository.hourKey] = hour
                preferences[repository.minuteKey] = minute
            }
        }
    }
}
