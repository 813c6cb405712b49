package com.zaldero.app.data

import androidx.room.withTransaction
import com.zaldero.app.domain.ClockReading
import com.zaldero.app.domain.CompletionUndo
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.dayAt
import com.zaldero.app.domain.isDue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(private val database: TidyDatabase) {

    private val dao = database.dao()

    // Serialises read-modify-write sequences across coroutines.
    private val lock = Mutex()

    /**
     * Records a win for [task] if it is due and returns the undo receipt.
     * Returns null when the task is not due or a completion for the day
     * already exists. Must be called with [lock] held.
     * actualSeconds: elapsed session time, stored on the win.
     */
    private suspend fun completeWithReceiptUnlocked(
        task: Task,
        now: ClockReading,
        actualSeconds: Long? = null,
    ): CompletionUndo? {
        val wins = dao.wins().map { it.model() }
        val day = dayAt(now.epochMs)
        // Due-ness is judged against every stored win, for the day that contains now.
        if (!isDue(task, wins, day, now.epochMs)) return null
        val win = Win(
            taskId = task.id,
            taskTitle = task.title,
            room = task.room,
            minutes = task.minutes,
            doneAtEpochMs = now.epochMs,
            day = day,
            actualSeconds = actualSeconds,
        )
        val rowId = dao.insertWin(win.entity())
        if (rowId == -1L) return null // a completion for today already exists
        // A due-today override is consumed by this completion.
        if (task.dueOverrideDay != null) dao.clearDueOverride(task.id)
        // The receipt holds the task as it was read before its due override was cleared, along
        // with the inserted row id.
        return CompletionUndo(task, win, rowId, activeObjectId())
    }

    suspend fun complete(id: String, now: ClockReading): Boolean = lock.withLock {
        // Runs inside the lock so the due check, the win insert and the override clearing commit
        // together. If any step throws, the insert is rolled back.
        database.withTransaction {
            // An unknown id returns false without writing anything.
            val task = dao.tasks().firstOrNull { it.id == id }?.model()
                ?: return@withTransaction false
            completeUnlocked(task, now)
        }
    }

    /**
     * Completes the task and returns its undo receipt, but only when the
     * task's room belongs to the active object; otherwise returns null.
     */
    suspend fun completeWithUndo(id: String, now: ClockReading): CompletionUndo? = lock.withLock {
        database.withTransaction {
            val task = dao.tasks().firstOrNull { it.id == id }?.model()
                ?: return@withTransaction null
            val room = dao.rooms().firstOrNull { it.id == task.room }
                ?: return@withTransaction null
            // A task whose room is missing or belongs to another object is left untouched and
            // yields null.
            if (room.objectId != activeObjectId()) return@withTransaction null
            completeWithReceiptUnlocked(task, now)
        }
    }

}
