/*
 * Tests the repository's progress features on the app that initializedApp starts and empties:
 * completing a task with undo, starting and ending a vacation behind the premium check, challenge
 * checks per home, and a timed cleaning session. Each test makes one home with a room through
 * homeWithRoom and adds tasks through addTask. It then reads the repository's flows (tasks, wins,
 * preferences, objects, session) with first() after each call to see the stored result. Calls that
 * take a clock get a ClockReading from clockAt, so every time is a fixed offset from now.
 */
package com.zaldero.app.data

import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.challengeCheckedItems
import com.zaldero.app.domain.cleaningChallenges
import com.zaldero.app.domain.dayAt
import com.zaldero.app.testing.clockAt
import com.zaldero.app.testing.homeWithRoom
import com.zaldero.app.testing.initializedApp
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryProgressTest {
    /**
     * initializedApp waits for the app's startup and resets the repository's data, so each test
     * instance begins with no homes, tasks or wins.
     */
    private val app = initializedApp()
    private val repository = app.repository
    /**
     * The base wall-clock time; clockAt(now + n) gives a reading n ms later, so the durations
     * checked below are exact.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun completeTaskAndUndoIt() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        val id = repository.tasks.first().single().id
        // The first completion is expected to return a receipt, hence the !!, and to add one win
        // for the task.
        val receipt = repository.completeWithUndo(id, clockAt(now))!!
        assertEquals(listOf(id), repository.wins.first().map { it.taskId })
        // Completing the same task again a second later returns null, and the win list keeps its
        // single entry.
        assertNull(repository.completeWithUndo(id, clockAt(now + 1_000)))
        assertTrue(repository.undoCompletion(receipt))
        assertTrue(repository.wins.first().isEmpty())
        // A receipt works once: after its win is removed, undoing with it again returns false.
        assertFalse(repository.undoCompletion(receipt))
    }

    @Test
    fun startAndEndVacation() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        val today = dayAt(now)
        // A second repository over its own Room database gets inactive premium with restrictions
        // on, so startVacation on it must throw PremiumRequiredException.
        val database = Room.databaseBuilder(app, TidyDatabase::class.java, "tidy.db").build()
        val free = TidyRepository(app, database, PremiumAccess(active = false, restrictionsEnabled = true))
        assertThrows(PremiumRequiredException::class.java) { runBlocking { free.startVacation(today) } }
        // The main repository's preferences still hold no vacation after the refused call.
        assertNull(repository.preferences.first().vacation)
        repository.startVacation(today)
        assertEquals(today, repository.preferences.first().vacation?.startedDay)
        repository.endVacation(today + 3)
        assertNull(repository.preferences.first().vacation)
        // Ending the vacation on day today + 3 sets the single task's dueOverrideDay to that day.
        assertEquals(today + 3, repository.tasks.first().single().dueOverrideDay)
        database.close()
    }

    @Test
    fun checkAndResetChallengeItem() = runBlocking<Unit> {
        repository.homeWithRoom("kitchen")
        val home = repository.objects.first().single().id
        val quick = cleaningChallenges.first { it.id == "quick" }
        // One check goes to the "quick" challenge and one to "spring", so two entries are stored
        // while quick's items for today show only "home:mirror".
        repository.checkChallenge(home, "quick", "home:mirror", true)
        repository.checkChallenge(home, "spring", "kitchen:fridge", true)
        val checks = repository.preferences.first().challengeChecks
        assertEquals(setOf("home:mirror"), challengeCheckedItems(checks, home, quick, LocalDate.now()))
        assertEquals(2, checks.size)
        // A home id that is not among the objects is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.checkChallenge("object-other", "quick", "home:sink", true) } }
        repository.resetChallenge(home, "quick")
        // Resetting quick removes only its entry and leaves spring's check in place.
        assertEquals(1, repository.preferences.first().challengeChecks.size)
    }

    @Test
    fun timedSession() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        repository.addTask("Sweep", kitchen, 5, 1, 7, null, 0)
        assertTrue(repository.openPlan(clockAt(now)))
        val plan = repository.session.first()!!
        assertEquals(2, plan.tasks.size)
        // While the plan is open, starting its second task on its own returns false.
        assertFalse(repository.startTask(plan.tasks[1].id, clockAt(now)))
        // The first toggle starts the timer, so the session is no longer paused.
        repository.toggleTimer(clockAt(now))
        assertFalse(repository.session.first()!!.paused)
        repository.toggleTimer(clockAt(now + 60_000))
        // Pausing after 60,000 ms of running leaves 240,000 ms, which matches a 5-minute task
        // (300,000 ms) less the time that ran.
        assertEquals(listOf(true, 240_000L), repository.session.first()!!.let { listOf(it.paused, it.remainingMs) })
        repository.toggleTimer(clockAt(now + 100_000))
        repository.advance(true, clockAt(now + 130_000))
        // The timer ran from 0 to 60 s and from 100 to 130 s, so the completed win records 60 + 30
        // = 90 actual seconds.
        assertEquals(90L, repository.wins.first().single().actualSeconds)
        repository.advance(false, clockAt(now + 140_000))
        val done = repository.session.first()!!
        // Skipping the second task ends the plan: index 2, one task finished, no current task.
        assertEquals(listOf(2, 1, null), listOf(done.index, done.finished, done.current))
        repository.endSession()
        assertNull(repository.session.first())
        // Once the session has ended, startTask opens a new session on that one task, already
        // running.
        assertTrue(repository.startTask(plan.tasks[1].id, clockAt(now + 150_000)))
        assertEquals(listOf(plan.tasks[1].id, false), repository.session.first()!!.let { listOf(it.current?.id, it.paused) })
    }
}
