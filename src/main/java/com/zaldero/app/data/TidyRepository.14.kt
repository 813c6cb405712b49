package com.zaldero.app.data

import androidx.room.withTransaction
import com.zaldero.app.domain.ClockReading
import com.zaldero.app.domain.CompletionUndo
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.Session
import com.zaldero.app.domain.dayAt
import com.zaldero.app.domain.makePlan
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    private val database: TidyDatabase,
    private val dao: TidyDao,
    private val lock: Mutex,
    private val preferences: Flow<Preferences>,
) {
    suspend fun undoCompletion(receipt: CompletionUndo): Boolean = lock.withLock {
        // The undo takes the same lock as openPlan; the transaction rolls back all its writes if
        // the step throws.
        database.withTransaction {
            undoCompletionStep(receipt, dao)
        }
    }

    // The reads and the save share the lock. An existing session counts as an open plan.
    suspend fun openPlan(now: ClockReading): Boolean = lock.withLock {
        if (dao.session() != null) return@withLock true
        val current = preferences.first()
        val rivalry = activeObjectId()
        // Tasks in rooms of any other objectId never reach makePlan.
        val roomsInRivalry = dao.rooms()
            .filter { it.objectId == rivalry }
            .mapTo(mutableSetOf()) { it.id }
        val visibleTasks = dao.tasks()
            .filter { it.room in roomsInRivalry }
            .map { it.model() }
        val freshPlan = makePlan(
            tasks = visibleTasks,
            wins = dao.wins().map { it.model() },
            budget = current.budget,
            energy = current.energy,
            day = dayAt(now.epochMs),
            nowEpochMs = now.epochMs,
        )
        // An empty plan is not stored.
        if (freshPlan.isEmpty()) return@withLock false
        // Saving before the lock is released means a concurrent call finds this session and
        // returns true instead of building a second plan.
        dao.saveSession(SessionEntity(json = toJson(Session(plan = freshPlan))))
        true
    }
}
