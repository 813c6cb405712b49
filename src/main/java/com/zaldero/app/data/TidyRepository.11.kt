package com.zaldero.app.data

import android.content.Context
import androidx.room.withTransaction
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.taskSlotsUsed
import com.zaldero.app.domain.validateObjects
import com.zaldero.app.domain.validateTaskLinks
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

class TidyRepository(context: Context, val premiumAccess: PremiumAccess) {
  private val database = TidyDatabase.getInstance(context)
  private val dao = database.tidyDao()
  /**
   * Serializes addTask calls on this instance, so two concurrent adds cannot both pass the slot
   * check before either one inserts.
   */
  private val lock = Mutex()

  // Checks the room and premium limits, then saves a new custom task inside a transaction.
  suspend fun addTask(title: String, room: String, minutes: Int, effort: Int, frequency: Int, afterTaskId: String?, delayDays: Int): Unit = lock.withLock {
    database.withTransaction {
      val objectId = activeObjectId()
      val validRooms = dao.rooms().filter { it.objectId == objectId }.map { it.id }.toSet()
      // A room belonging to another object fails with IllegalArgumentException.
      require(room in validRooms)
      // Only tasks in the active object's rooms count toward the premium slot limit.
      val used = taskSlotsUsed(dao.tasks().map { it.model() }.filter { it.room in validRooms }, dao.wins().map { it.model() })
      if (!premiumAccess.canAddTasks(used)) throw PremiumRequiredException()
      val task = Task("custom-${UUID.randomUUID()}", room, title.trim(), minutes, effort, frequency, true, afterTaskId, delayDays, createdAt = System.currentTimeMillis())
      // The new task is checked together with the existing ones, and a throw here skips the
      // insert.
      validateTaskLinks(dao.tasks().map { it.model() } + task)
      validateObjects(dao.objects().map { it.model() }, dao.rooms().map { it.model() }, dao.tasks().map { it.model() } + task)
      dao.insertTasks(listOf(task.entity()))
    }
  }

}
