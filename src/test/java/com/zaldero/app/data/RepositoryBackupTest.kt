/*
 * Checks that a repository export, imported back, restores every kind of stored data, and that a
 * bad import leaves the data untouched. Both tests seed the same mixed data with someData and
 * compare snapshots taken with everything().
 */
package com.zaldero.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.domain.Preferences
import com.zaldero.app.testing.clockAt
import com.zaldero.app.testing.homeWithRoom
import com.zaldero.app.testing.initializedApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryBackupTest {
    private val repository = initializedApp().repository

    /**
     * Tasks are sorted by id so that the comparison does not depend on the order in which they are
     * read.
     */
    private suspend fun everything() = listOf(
        repository.objects.first(), repository.rooms.first(), repository.tasks.first().sortedBy { it.id },
        repository.wins.first(), repository.preferences.first(),
    )

    /**
     * Covers each stored kind: a home with two rooms, two tasks with one of them completed, a
     * checked challenge, and theme, budget, name and reminder preferences.
     */
    private suspend fun someData() {
        val kitchen = repository.homeWithRoom("kitchen")
        repository.addRoom("bathroom")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        repository.addTask("Scrub", kitchen, 15, 3, 30, null, 0)
        repository.complete(repository.tasks.first().first().id, clockAt(System.currentTimeMillis()))
        repository.checkChallenge(repository.objects.first().single().id, "quick", "home:sink", true)
        repository.setTheme("dark")
        repository.setBudget(5)
        repository.setDisplayName("Ana")
        repository.setReminder(com.zaldero.app.domain.ReminderSlot.MORNING, true, 7, 30)
    }

    @Test
    fun exportThenImportIntoEmptyInstall() = runBlocking<Unit> {
        someData()
        val before = everything()
        val backup = repository.exportBackup()
        // After the reset the install holds nothing but default preferences, so the import alone
        // rebuilds the data.
        assertTrue(repository.resetForDebugInstall(System.nanoTime()))
        assertEquals(listOf<Any>(emptyList<Any>(), emptyList<Any>(), emptyList<Any>(), emptyList<Any>(), Preferences()), everything())
        repository.importBackup(backup)
        assertEquals(before, everything())
    }

    @Test
    fun malformedImportIsRefusedAndDataKept() = runBlocking<Unit> {
        someData()
        val before = everything()
        // Moving a task to a room that does not exist keeps the file well-formed JSON but makes
        // its contents inconsistent.
        val strayTask = JSONObject(repository.exportBackup()).apply { getJSONArray("tasks").getJSONObject(0).put("room", "nowhere") }
        listOf("not a backup", "{}", strayTask.toString()).forEach { text ->
            assertThrows(Exception::class.java) { runBlocking { repository.importBackup(text) } }
        }
        assertEquals(before, everything())
    }
}
