package com.zaldero.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.withTransaction
import com.zaldero.app.domain.vacationUpdates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class TidyRepository(
    private val database: TidyDatabase,
    private val store: DataStore<Preferences>,
) {
    private val dao = database.tidyDao()
    private val lock = Mutex()
    private val vacationKey = stringPreferencesKey("vacation_json")
    private val vacationResumeKey = stringPreferencesKey("vacation_resume_json")
    private val preferences: Flow<com.zaldero.app.domain.Preferences> =
        store.data.map { decodePreferences(it) }

    suspend fun endVacation(today: Long) {
        lock.withLock {
            // Replays any update list left by an interrupted earlier call. That replay clears the
            // vacation key, so the next line then returns without computing the updates again.
            finishVacationResumeUnlocked()
            val vacation = preferences.first().vacation ?: return
            val tasks = dao.tasks().map { it.model() }
            val wins = dao.wins().map { it.model() }
            val updates = vacationUpdates(vacation, tasks, wins, today)
            // The pending updates are stored before they are applied.
            val saved = JSONArray()
            updates.forEach { task ->
                saved.put(
                    JSONObject()
                        .put("id", task.id)
                        .put("day", task.dueOverrideDay),
                )
            }
            // The list is persisted before any task changes, so a failure between here and the
            // commit leaves it to be replayed on the next call.
            store.edit { it[vacationResumeKey] = saved.toString() }
            finishVacationResumeUnlocked()
        }
    }

    // Writes the saved due-day overrides back to the tasks, then clears the stored vacation keys.
    private suspend fun finishVacationResumeUnlocked() {
        val resumeJson = store.data.first()[vacationResumeKey] ?: return
        val saved = JSONArray(resumeJson)
        database.withTransaction {
            val tasksById = dao.tasks().associateBy { it.id }
            repeat(saved.length()) { index ->
                val item = saved.getJSONObject(index)
                val id = item.getString("id")
                // Tasks deleted since the list was saved are skipped.
                tasksById[id]?.let { task ->
                    check(dao.updateTask(task.copy(dueOverrideDay = item.getLong("day"))) == 1)
                }
            }
        }
        // Keys are cleared only after the transaction commits. If the transaction throws, they
        // stay for a retry.
        store.edit { preferences ->
            preferences.remove(vacationKey)
            preferences.remove(vacationResumeKey)
        }
    }

}
