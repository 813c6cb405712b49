/*
 * Checks that each preference setter on the repository shows up in the preferences flow, and that
 * invalid input throws without changing what was stored. A second test checks that
 * clearLocalProfile returns the stored photo path and blanks the name and photo while the theme
 * stays.
 */
package com.zaldero.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.testing.initializedApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositorySettingsTest {
    private val repository = initializedApp().repository

    @Test
    fun everySetting() = runBlocking<Unit> {
        repository.setTheme("dark")
        repository.setSecureScreen(true)
        repository.setOnlyAvailable(true)
        repository.setMascotAnimations(false)
        // The surrounding spaces are trimmed, so the expected display name is "Ana".
        repository.setDisplayName("  Ana ")
        repository.setPhotoPath("/data/profile-1.jpg")
        repository.setReminder(ReminderSlot.MORNING, true, 7, 30)
        repository.setReminder(ReminderSlot.EVENING, true, 21, 15)
        // A later EVENING call replaces both the flag and the time: the expected result is
        // reminders off at 21:45, while the morning slot keeps 7:30.
        repository.setReminder(ReminderSlot.EVENING, false, 21, 45)
        repository.setBudget(15)
        repository.setEnergy(3)
        // Fields that no setter touches must equal the values left by the reset, welcomeSeen =
        // true among them, or the whole comparison fails.
        val expected = Preferences(
            budget = 15, energy = 3, reminders = false, reminderHour = 21, reminderMinute = 45, theme = "dark",
            mascotAnimations = false, onlyAvailableTasks = true, secureScreen = true, displayName = "Ana",
            photoPath = "/data/profile-1.jpg", welcomeSeen = true, morningReminders = true, morningHour = 7, morningMinute = 30,
        )
        assertEquals(expected, repository.preferences.first())
        // Each call must throw IllegalArgumentException: the unknown theme "pink", budget 7,
        // energy 4 and hour 24. The check that follows shows none of them changed the stored
        // preferences.
        listOf<suspend () -> Unit>(
            { repository.setTheme("pink") }, { repository.setBudget(7) }, { repository.setEnergy(4) },
            { repository.setReminder(ReminderSlot.MORNING, true, 24, 0) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { runBlocking { it() } } }
        assertEquals(expected, repository.preferences.first())
    }

    @Test
    fun clearLocalProfile() = runBlocking<Unit> {
        repository.setTheme("light")
        repository.setDisplayName("Ana")
        repository.setPhotoPath("/data/profile-1.jpg")
        // The call returns the path that was stored, and afterwards the name and photo are empty
        // while the theme "light" remains.
        assertEquals("/data/profile-1.jpg", repository.clearLocalProfile())
        val preferences = repository.preferences.first()
        assertEquals(listOf("", "", "light"), listOf(preferences.displayName, preferences.photoPath, preferences.theme))
    }
}
