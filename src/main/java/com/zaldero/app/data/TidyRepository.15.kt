package com.zaldero.app.data

import androidx.room.withTransaction
import com.zaldero.app.domain.ClockReading
import com.zaldero.app.domain.Session
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.dayAt
import com.zaldero.app.domain.isDue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    private val database: TidyDatabase,
    private val dao: TidyDao,
) {
    /**
     * Serializes every read-modify-write of the stored session, so two calls cannot both read the
     * same session and overwrite each other. The Mutex is not reentrant, so nothing called inside
     * must take it again.
     */
    private val lock = Mutex()

    val tasks: Flow<List<Task>> = dao.observeTasks().map { rows -> rows.map(TaskEntity::model) }

    val wins: Flow<List<Win>> = dao.observeWins().map { rows -> rows.map(WinEntity::model) }

    val session: Flow<Session> = dao.observeSession().map { entity ->
        entity?.let { sessionFromJson(it.json) } ?: Session(emptyList())
    }

    /**
     * Starts a task only while no session item is current and the task is due.
     */
    suspend fun startTask(id: String, now: ClockReading): Boolean = lock.withLock {
        database.withTransaction {
            val sessionEntity = dao.session()
            val current = sessionEntity?.let { sessionFromJson(it.json) }
            // Any current item blocks a new start. A missing row or a finished session does not.
            if (current != null && current.current != null) return@withTransaction false
            val task = dao.tasks().firstOrNull { it.id == id }?.model() ?: return@withTransaction false
            val completions = dao.wins().map(WinEntity::model)
            if (!task.isDue(completions, dayAt(now.epochMs), now.epochMs)) return@withTransaction false
            dao.saveSession(
                SessionEntity(
                    json = toJson(Session(listOf(task)).start(now)),
                )
            )
            true
        }
    }

    /** Pauses a running timer, or starts it when it is paused or has run out. */
    suspend fun toggleTimer(now: ClockReading): Unit = lock.withLock {
        val currentSession = dao.session()?.let { sessionFromJson(it.json) } ?: return@withLock
        // A remaining time of zero means the timer ran out, so toggling restarts it instead of
        // pausing.
        val next = if (currentSession.paused || currentSession.remaining(now) == 0L) currentSession.start(now)
            else currentSession.pause(now)
        dao.saveSession(SessionEntity(json = toJson(next)))
    }

    suspend fun advance(done: Boolean, now: ClockReading): Unit = lock.withLock {
        database.withTransaction {
            val currentSession = dao.session()?.let { sessionFromJson(it.json) } ?: return@withTransaction
            val item = currentSession.current ?: return@withTransaction
            val actualSeconds = when {
                // A session that never ran has no elapsed time to record.
                currentSession.startedEpochMs <= 0L && currentSession.workedMs <= 0L && currentSession.paused -> null
                else -> currentSession.elapsed(now) / 1_000L
            }
            // completeUnlocked runs only when done is true, while the lock is already held.
            val completed = done && completeUnlocked(item, now, actualSeconds)
            var next = currentSession.advance(completed)
            // Skip items that are no longer due.
            val completionHistory = dao.wins().map(WinEntity::model)
            val day = dayAt(now.epochMs)
            // Comparing with false stops the loop when the session has no current item left.
            while (next.current?.isDue(completionHistory, day, now.epochMs) == false) next = next.advance(false)
            dao.saveSession(SessionEntity(json = toJson(next)))
        }
    }
}
