/*
 * Drives TidyViewModel against the initialized app's repository and checks its state, its one-shot
 * messages and the data it leaves behind. Each test waits for the model's first load, calls one
 * model action, then polls with idleUntil until the model is no longer busy and the expected
 * message or state has appeared. Data is seeded and read straight through the repository.
 * everything() snapshots all five repository flows, so a before-and-after comparison proves that
 * an undo, an import or a refused import leaves the stored data as it was.
 */
package com.zaldero.app

import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.data.TidyDatabase
import com.zaldero.app.data.TidyRepository
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.testing.homeWithRoom
import com.zaldero.app.testing.idleUntil
import com.zaldero.app.testing.initializedApp
import java.io.File
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TidyViewModelTest {
    private val app = initializedApp()
    private val repository = app.repository
    private val model = TidyViewModel(app)
    private val messages = record(model.messages)

    // The load holds the repository's lock and resumes on the main thread: let it finish before blocking there.
    init { loaded() }

    /**
     * Collects on Dispatchers.Unconfined, which starts the collector at once in the calling
     * thread, so it is subscribed before any action runs. The list is copy-on-write because items
     * arrive from other threads while the test reads it.
     */
    private fun <T> record(flow: Flow<T>) = CopyOnWriteArrayList<T>().also { list ->
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { list += it } }
    }

    private fun loaded() = idleUntil { !model.state.value.loading && !model.busy.value }

    /**
     * Reads the first value of each repository flow in a fixed order, giving a list that compares
     * equal only if objects, rooms, tasks, wins and preferences all match.
     */
    private fun everything() = runBlocking {
        listOf(repository.objects.first(), repository.rooms.first(), repository.tasks.first(), repository.wins.first(), repository.preferences.first())
    }

    @Test
    fun loadsNewInstall() {
        val state = model.state.value
        assertFalse(state.loadError)
        assertTrue(state.tasks.isEmpty() && state.rooms.isEmpty() && state.objects.isEmpty())
        assertFalse(state.preferences.onboardingDone)
    }

    @Test
    fun premiumRefusalAndFailureAreReported() {
        val free = TidyRepository(
            app, Room.databaseBuilder(app, TidyDatabase::class.java, "tidy.db").build(),
            PremiumAccess(active = false, restrictionsEnabled = true),
        )
        // The model takes the app's repository; the test hands it a restricted one instead.
        TidyViewModel::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(model, free)
        val requests = record(model.premiumRequests)
        // With restrictions on and no premium, turning vacation on is answered with a premium
        // request rather than an error message.
        model.vacation(true)
        idleUntil { requests.size == 1 && !model.busy.value }
        assertTrue(messages.isEmpty())
        // A theme change through the restricted repository ends in the save-failed message and
        // raises no further premium request.
        model.theme("neon")
        idleUntil { messages.isNotEmpty() }
        assertEquals(listOf(R.string.label_could_not_save_that_change_please_try_again), messages)
        assertEquals(1, requests.size)
        assertNull(runBlocking { repository.preferences.first() }.vacation)
    }

    @Test
    fun completionOffersUndo() {
        val (first, second) = runBlocking {
            val room = repository.homeWithRoom()
            repository.addTask("Wipe", room, 5, 1, 7, null, 0)
            repository.addTask("Sweep", room, 5, 1, 7, null, 0)
            repository.tasks.first().map { it.id }
        }
        val before = everything()
        model.complete(first)
        idleUntil { model.completionUndo.value != null }
        // Undoing must bring every flow back to the snapshot taken before completion, and it
        // clears the undo offer.
        model.undoCompletion(model.completionUndo.value!!)
        idleUntil { messages.isNotEmpty() && !model.busy.value }
        assertEquals(listOf(R.string.completion_undone), messages)
        assertNull(model.completionUndo.value)
        assertEquals(before, everything())

        model.complete(first)
        idleUntil { model.completionUndo.value != null && !model.busy.value }
        val old = model.completionUndo.value!!
        model.complete(second)
        idleUntil { model.completionUndo.value != old && !model.busy.value }
        val newer = model.completionUndo.value
        // Dismissing an offer that has already been replaced leaves the newer offer in place.
        model.dismissCompletionUndo(old)
        assertNotNull(newer)
        assertEquals(newer, model.completionUndo.value)
    }

    @Test
    fun exportThenImportRestores() {
        runBlocking {
            repository.addTask("Wipe", repository.homeWithRoom(), 5, 1, 7, null, 0)
            repository.setDisplayName("Ana")
        }
        val before = everything()
        var backup = ""
        model.exportBackup { backup = it }
        idleUntil { messages.isNotEmpty() && !model.busy.value }
        // Wipes the data so that the import restores into an emptied install.
        runBlocking { repository.resetForDebugInstall(System.nanoTime()) }
        model.importBackup { backup.byteInputStream() }
        idleUntil { messages.size == 2 && !model.busy.value }
        assertEquals(listOf(R.string.label_your_backup_is_saved, R.string.label_welcome_back_your_progress_is_restored), messages)
        assertEquals(before, everything())
    }

    @Test
    fun unreadableOrOversizedImportIsRefused() {
        runBlocking { repository.addTask("Wipe", repository.homeWithRoom(), 5, 1, 7, null, 0) }
        val before = everything()
        val huge = " ".repeat(5_000_000) + runBlocking { repository.exportBackup() }
        // Covers three refusal cases: no stream at all, text that is not a backup, and a valid
        // export padded with five million leading spaces so that only its size differs. Each case
        // gives the same message and changes nothing.
        listOf<() -> InputStream?>({ null }, { "not a backup".byteInputStream() }, { huge.byteInputStream() }).forEach { file ->
            model.importBackup(file)
            idleUntil { !model.busy.value }
        }
        assertEquals(List(3) { R.string.label_could_not_restore_this_backup_choose_an_original_tidy_json_file_under_5_mb }, messages)
        assertEquals(before, everything())
    }

    @Test
    fun deletingLocalProfileClearsNameAndPhoto() {
        val photo = File(app.filesDir, "profile-1.jpg").apply { writeText("jpeg") }
        runBlocking {
            repository.setDisplayName("Ana")
            repository.setPhotoPath(photo.absolutePath)
        }
        var saved = false
        // The callback marks completion. Afterwards both profile preferences read back as empty
        // strings and the photo file is gone.
        model.deleteLocalProfile { saved = true }
        idleUntil { saved }
        val preferences = runBlocking { repository.preferences.first() }
        assertEquals("" to "", preferences.displayName to preferences.photoPath)
        assertFalse(photo.exists())
    }
}
