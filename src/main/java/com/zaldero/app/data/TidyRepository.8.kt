package com.zaldero.app.data

import androidx.room.withTransaction
import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.taskSlotsUsed
import com.zaldero.app.domain.validateObjects
import com.zaldero.app.domain.validateRoomReferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TidyRepository(private val database: TidyDatabase, val premiumAccess: PremiumAccess) {
    private val dao = database.tidyDao()
    /**
     * Serializes calls on this instance, so the read, check and insert steps of concurrent batches
     * never interleave.
     */
    private val lock = Mutex()

    val tasks: Flow<List<Task>> = dao.observeTasks().map { entities -> entities.map(TaskEntity::model) }
    val objects: Flow<List<HomeObject>> = dao.observeObjects().map { entities -> entities.map(ObjectEntity::model) }
    val rooms: Flow<List<TidyRoom>> = dao.observeRooms().map { entities -> entities.map(RoomEntity::model) }
    val wins: Flow<List<Win>> = dao.observeWins().map { entities -> entities.map(WinEntity::model) }

    // Adds a batch of custom tasks to the active object's rooms. Inside one transaction the batch is
    // checked against the premium slot limit, the room and object references, and for duplicate ids.
    suspend fun addTasks(newTasks: List<Task>): Unit = lock.withLock {
        // Batches must hold 1 to 100 tasks, all custom.
        require(newTasks.isNotEmpty() && newTasks.size <= 100 && newTasks.all { it.custom })
        database.withTransaction {
            val objectId = activeObjectId()
            val allowed = dao.rooms().filter { it.objectId == objectId }.map { it.id }.toSet()
            require(newTasks.all { it.room in allowed })
            val existing = dao.tasks().map { it.model() }
            val existingIds = existing.map { it.id }.toSet()
            val currentForObject = existing.filter { it.room in allowed }
            val wins = dao.wins().map { it.model() }
            val used = taskSlotsUsed(currentForObject, wins)
            // Only ids not already stored count toward the slot limit, so re-sending existing
            // tasks needs no extra slots.
            val addCount = newTasks.count { it.id !in existingIds }
            if (!premiumAccess.canAddTasks(used, addCount)) throw PremiumRequiredException()
            val allRooms = dao.rooms().map(RoomEntity::model)
            // distinctBy keeps the first occurrence, so a stored task wins over a new task with
            // the same id.
            val merged = (dao.tasks().map(TaskEntity::model) + newTasks).distinctBy(Task::id)
            validateRoomReferences(allRooms, merged, emptyList())
            validateObjects(dao.objects().map(ObjectEntity::model), dao.rooms().map(RoomEntity::model), dao.tasks().map(TaskEntity::model) + newTasks)
            // Rejects a batch that repeats an id within itself.
            require(newTasks.map(Task::id).distinct().size == newTasks.size)
            // The whole batch shares one createdAt value.
            val now = System.currentTimeMillis()
            dao.insertTasks(newTasks.map { it.copy(createdAt = now).entity() })
        }
    }
}
