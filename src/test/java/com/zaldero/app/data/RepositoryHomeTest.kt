/*
 * Exercises the repository's home, room and task operations on a fresh install: selecting homes,
 * deleting rooms and tasks along with what depends on them, editing task details, and the
 * free-tier task cap. Most tests build a home with one room through homeWithRoom, add tasks, call
 * one repository method and read the flows back with first(). The cap test opens a second,
 * restricted repository over the same tidy.db file, so tasks added through either repository count
 * together.
 */
package com.zaldero.app.data

import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskDetailsEdit
import com.zaldero.app.domain.templatesForRoom
import com.zaldero.app.testing.clockAt
import com.zaldero.app.testing.homeWithRoom
import com.zaldero.app.testing.initializedApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryHomeTest {
    private val app = initializedApp()
    private val repository = app.repository

    @Test
    fun initializeOnNewInstall() = runBlocking<Unit> {
        assertTrue(repository.objects.first().isEmpty())
        assertTrue(repository.rooms.first().isEmpty())
        assertTrue(repository.tasks.first().isEmpty())
        assertNull(repository.session.first())
        assertEquals(Preferences(), repository.preferences.first())
    }

    @Test
    fun addHomeAndSelectIt() = runBlocking<Unit> {
        // The surrounding spaces are trimmed, and the home added last becomes the selected one.
        repository.addObject(" Home ")
        repository.addObject("Cabin")
        // Sorting on name != "Home" puts Home first, since false sorts before true.
        val (home, cabin) = repository.objects.first().sortedBy { it.name != "Home" }
        assertEquals(listOf("Home", false, "Cabin", true), listOf(home.name, home.selected, cabin.name, cabin.selected))
        repository.selectObject(home.id)
        assertEquals(setOf(home.id), repository.objects.first().filter { it.selected }.map { it.id }.toSet())
        // Selecting an unknown home id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.selectObject("object-missing") } }
    }

    @Test
    fun addRoomThenDeleteItWithItsTasksAndHistory() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        val bath = repository.addRoom("bathroom")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        val wipe = repository.tasks.first().single().id
        // Rinse follows Wipe after two days, which links a task in another room to a task that
        // will be deleted.
        repository.addTask("Rinse", bath, 5, 1, 7, wipe, 2)
        assertTrue(repository.complete(wipe, clockAt(System.currentTimeMillis())))
        // Deleting the kitchen removes its task and that task's win, and unlinks Rinse, whose
        // delay resets to 0.
        repository.deleteRoom(kitchen)
        assertEquals(listOf(bath), repository.rooms.first().map { it.id })
        val rinse = repository.tasks.first().single()
        assertEquals(listOf("Rinse", null, 0), listOf(rinse.title, rinse.afterTaskId, rinse.delayDays))
        assertTrue(repository.wins.first().isEmpty())
    }

    @Test
    fun addTasksWithFreeSlotCheck() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        repository.addTask(" Fridge ", kitchen, 10, 2, 14, null, 0)
        // Builds custom tasks from the first three kitchen templates, using each template key as
        // the title.
        val selected = templatesForRoom("kitchen").take(3).map { Task("custom-${it.key}", kitchen, it.key, it.minutes, it.effort, it.frequency, true) }
        repository.addTasks(selected)
        assertEquals(setOf("Fridge") + selected.map { it.title }, repository.tasks.first().map { it.title }.toSet())
        val database = Room.databaseBuilder(app, TidyDatabase::class.java, "tidy.db").build()
        val free = TidyRepository(app, database, PremiumAccess(active = false, restrictionsEnabled = true))
        // With four tasks already stored, 26 more bring the total to 30, after which both a single
        // add and a batch add are refused.
        free.addTasks((1..26).map { Task("custom-$it", kitchen, "Task $it", 5, 1, 7, true) })
        assertThrows(PremiumRequiredException::class.java) { runBlocking { free.addTask("One more", kitchen, 5, 1, 7, null, 0) } }
        assertThrows(PremiumRequiredException::class.java) { runBlocking { free.addTasks(listOf(Task("custom-x", kitchen, "X", 5, 1, 7, true))) } }
        assertEquals(30, repository.tasks.first().size)
        database.close()
    }

    @Test
    fun updateTaskDetails() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        val bath = repository.addRoom("bathroom")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        val id = repository.tasks.first().single().id
        // Only the edited fields change; the title stays as it was.
        repository.updateTaskDetails(id, TaskDetailsEdit(room = bath, frequency = 2, repeatUnit = "weeks", notes = "Under the sink"))
        val task = repository.tasks.first().single()
        assertEquals(listOf(bath, 2, "weeks", "Under the sink", "Wipe"), listOf(task.room, task.frequency, task.repeatUnit, task.notes, task.title))
    }

    @Test
    fun deleteTaskUnlinksItsChildren() = runBlocking<Unit> {
        val kitchen = repository.homeWithRoom("kitchen")
        repository.addTask("Wipe", kitchen, 5, 1, 7, null, 0)
        val wipe = repository.tasks.first().single().id
        repository.addTask("Dry", kitchen, 5, 1, 7, wipe, 3)
        // Deleting the parent task clears the child's link and resets its delay from 3 to 0 rather
        // than deleting the child.
        repository.deleteTask(wipe)
        val dry = repository.tasks.first().single()
        assertEquals(listOf("Dry", null, 0), listOf(dry.title, dry.afterTaskId, dry.delayDays))
    }
}
