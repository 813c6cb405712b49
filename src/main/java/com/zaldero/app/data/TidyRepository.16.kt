package com.zaldero.app.data

import android.content.Context
import androidx.room.withTransaction
import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The database defaults to TidyDatabase.get(context), and another one can be passed in.
 */
class TidyRepository(
    context: Context,
    private val database: TidyDatabase = TidyDatabase.get(context),
) {
    private val dao = database.dao()
    /**
     * Serializes endSession and exportBackup so that clearing the session never interleaves with
     * an export. Mutex is not reentrant, so calling either method while already holding the lock
     * would suspend forever.
     */
    private val lock = Mutex()

    /**
     * Each flow maps DAO entities to domain models and emits again whenever its DAO flow emits.
     */
    val tasks: Flow<List<Task>> = dao.tasksFlow().map { entities -> entities.map { it.model() } }
    val objects: Flow<List<HomeObject>> = dao.objectsFlow().map { entities ->
        entities.map { HomeObject(it.id, it.name, it.selected) }
    }
    val rooms: Flow<List<TidyRoom>> = dao.roomsFlow().map { entities ->
        entities.map { TidyRoom(it.id, it.name, it.icon, it.custom, it.objectId) }
    }
    val wins: Flow<List<Win>> = dao.winsFlow().map { entities ->
        entities.map { Win(it.taskId, it.title, it.room, it.minutes, it.at, it.actualSeconds) }
    }
    val preferences: Flow<Preferences> = context.dataStore.data.map { it.toPreferences() }

    suspend fun endSession() {
        lock.withLock { dao.clearSession() }
    }

    /** Full local backup, serialized as versioned JSON. */
    suspend fun exportBackup(): String = lock.withLock {
        // first() takes the current preferences once rather than following later updates.
        val preferences = preferences.first()
        // Rooms, tasks and history are read in one transaction so the backup reflects a single
        // database state.
        val (rooms, tasks, history) = database.withTransaction {
            Triple(dao.rooms(), dao.tasks(), dao.wins())
        }
        // Vacation uses JSONObject.NULL for the same reason. challengeChecks is sorted so the same
        // set always serializes the same way, and toString(2) indents with two spaces.
        JSONObject()
            .put("version", 6)
            .put("budget", preferences.budget)
            .put("energy", preferences.energy)
            .put("challengeChecks", JSONArray(preferences.challengeChecks.sorted()))
            .put("vacation", preferences.vacation?.toJson() ?: JSONObject.NULL)
            .put("objects", JSONArray().apply {
                dao.objects().forEach { object_ ->
                    put(JSONObject()
                        .put("id", object_.id)
                        .put("name", object_.name)
                        .put("selected", object_.selected))
                }
            })
            .put("preferences", JSONObject()
                .put("theme", preferences.theme)
                .put("displayName", preferences.displayName)
                .put("showMascot", preferences.showMascot)
                .put("mascotAnimations", preferences.mascotAnimations)
                .put("onlyAvailableTasks", preferences.onlyAvailableTasks)
                .put("secureScreen", preferences.secureScreen)
                .put("tutorialSeen", preferences.tutorialSeen)
                .put("onboardingDone", preferences.onboardingDone)
                .put("reminders", preferences.reminders)
                .put("reminderHour", preferences.reminderHour)
                .put("reminderMinute", preferences.reminderMinute)
                .put("morningReminders", preferences.morningReminders)
                .put("morningHour", preferences.morningHour)
                .put("morningMinute", preferences.morningMinute))
            .put("rooms", JSONArray().apply {
                rooms.forEach { room ->
                    put(JSONObject()
                        .put("id", room.id)
                        .put("name", room.name)
                        .put("icon", room.icon)
                        .put("custom", room.custom)
                        .put("objectId", room.objectId))
                }
            })
            .put("tasks", JSONArray().apply { tasks.forEach { put(it.model().toJson()) } })
            .put("history", JSONArray().apply {
                history.forEach {
                    // org.json drops a key that is put with null, so a missing actualSeconds is
                    // written as JSONObject.NULL and the key is always present.
                    put(JSONObject()
                        .put("taskId", it.taskId)
                        .put("title", it.title)
                        .put("room", it.room)
                        .put("minutes", it.minutes)
                        .put("at", it.at)
                        .put("actualSeconds", it.actualSeconds ?: JSONObject.NULL))
                }
            })
            .toString(2)
    }
}
