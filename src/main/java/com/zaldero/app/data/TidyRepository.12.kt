package com.zaldero.app.data

import android.content.Context
import androidx.room.withTransaction
import com.zaldero.app.domain.ClockReading
import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskDetailsEdit
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.applyTaskDetailsEdit
import com.zaldero.app.domain.validateObjects
import com.zaldero.app.domain.validateRoomReferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(
    context: Context,
) {
    private val database = TidyDatabase.get(context)
    private val dao = database.tidyDao()
    private val lock = Mutex()
    private val tasks: Flow<List<Task>> = dao.observeTasks().map { rows -> rows.map(TaskEntity::model) }
    private val objects: Flow<List<HomeObject>> = dao.observeObjects().map { rows -> rows.map(ObjectEntity::model) }
    private val rooms: Flow<List<TidyRoom>> = dao.observeRooms().map { rows -> rows.map(RoomEntity::model) }

    /**
     * The mutex and the transaction keep the read, checks and write together; a missing id throws.
     */
    suspend fun updateTaskDetails(id: String, edit: TaskDetailsEdit) = lock.withLock {
        database.withTransaction {
            val tasks = dao.tasks().map { it.model() }
            val current = requireNotNull(tasks.firstOrNull { it.id == id })
            val edited = applyTaskDetailsEdit(current, edit)
            val rooms = dao.rooms().map { it.model() }
            // Both the old and the new room must belong to the active object.
            require(rooms.firstOrNull { it.id == current.room }?.objectId == activeObjectId())
            require(rooms.firstOrNull { it.id == edited.room }?.objectId == activeObjectId())
            // The full task list is validated with the edit already in place, so nothing invalid
            // is written.
            val next = tasks.map { task -> if (task.id == id) edited else task }
            validateRoomReferences(rooms, next, objects = emptyList())
            validateObjects(objects = dao.objects().map { it.model() }, rooms = rooms, tasks = next)
            // The update must touch exactly one row; any other count throws, which rolls back the
            // whole transaction.
            check(dao.updateTask(edited.entity()) == 1)
        }
    }

    suspend fun deleteTask(id: String) = lock.withLock {
        database.withTransaction {
            // Only custom tasks can be deleted; an unknown or built-in id returns without changing
            // anything.
            if (dao.tasks().none { it.id == id && it.custom }) return@withTransaction
            // Children are unlinked before the delete, inside the same transaction.
            dao.unlinkChildren(id)
            dao.deleteCustomTask(id)
        }
    }

    private suspend fun completeUnlocked(task: Task, now: ClockReading, actualSeconds: Long? = null): Boolean {
        return completeWithReceiptUnlocked(task, now, actualSeconds) != null
    }

}
