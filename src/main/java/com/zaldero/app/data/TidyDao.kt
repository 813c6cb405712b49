/*
 * Room access to all five tables. Flow queries re-emit whenever their table changes, and suspend
 * queries read once. Writes use REPLACE inserts, updates by primary key, or targeted deletes. A
 * task points at its parent through afterTaskId, and the unlink queries clear that link on the
 * children.
 */
package com.zaldero.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TidyDao {
    @Query("SELECT * FROM tasks") fun observeTasks(): Flow<List<TaskEntity>>
    @Query("SELECT * FROM wins ORDER BY at DESC") fun observeWins(): Flow<List<WinEntity>>
    @Query("SELECT * FROM rooms ORDER BY position") fun observeRooms(): Flow<List<RoomEntity>>
    /**
     * The session is kept as a single row with id 0, so this returns null until one has been
     * saved.
     */
    @Query("SELECT * FROM session WHERE id = 0") fun observeSession(): Flow<SessionEntity?>
    @Query("SELECT * FROM rooms ORDER BY position") suspend fun rooms(): List<RoomEntity>
    @Query("SELECT * FROM wins ORDER BY at DESC") suspend fun wins(): List<WinEntity>
    @Query("SELECT * FROM tasks") suspend fun tasks(): List<TaskEntity>
    @Query("SELECT * FROM `objects`") fun observeObjects(): Flow<List<ObjectEntity>>
    @Query("SELECT * FROM `objects`") suspend fun objects(): List<ObjectEntity>
    @Query("SELECT * FROM session WHERE id = 0") suspend fun session(): SessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertTasks(tasks: List<TaskEntity>)
    /**
     * Returns the rowid of the inserted row. REPLACE first deletes any existing row that collides
     * on a unique key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertWin(win: WinEntity): Long
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertRooms(rooms: List<RoomEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertObject(value: ObjectEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveSession(session: SessionEntity)
    /**
     * Matches by primary key and returns the number of rows changed, which is 0 when no task has
     * that id.
     */
    @Update suspend fun updateTask(task: TaskEntity): Int
    /**
     * Only sets the flag, so other objects keep their selected value.
     */
    @Query("UPDATE `objects` SET selected = 1 WHERE id = :id") suspend fun selectObject(id: String)
    /**
     * All three values must match, and the returned count shows whether a row was removed.
     */
    @Query("DELETE FROM wins WHERE id = :id AND taskId = :taskId AND at = :at")
    suspend fun deleteCompletion(id: Long, taskId: String, at: Long): Int
    @Query("DELETE FROM rooms WHERE id = :roomId") suspend fun deleteRoom(roomId: String)
    @Query("DELETE FROM tasks WHERE room = :roomId") suspend fun deleteRoomTasks(roomId: String)
    /**
     * Must run before deleteRoomTasks. The subquery reads the room's tasks, so once those are
     * deleted it matches nothing and the children keep their afterTaskId.
     */
    @Query("UPDATE tasks SET afterTaskId = NULL, delayDays = 0 WHERE afterTaskId IN (SELECT id FROM tasks WHERE room = :roomId)")
    suspend fun unlinkRoomChildren(roomId: String)
    /**
     * Children keep their due day. With dueOverrideDay 20010 and scheduledDay 20000, scheduledDay
     * becomes 20010; with no override it stays 20000. The override and the delay are then cleared.
     */
    @Query("UPDATE tasks SET afterTaskId = NULL, scheduledDay = COALESCE(dueOverrideDay, scheduledDay), dueOverrideDay = NULL, delayDays = 0 WHERE afterTaskId = :id") suspend fun unlinkChildren(id: String)
    @Query("UPDATE tasks SET dueOverrideDay = NULL WHERE id = :id") suspend fun clearDueOverride(id: String)
    @Query("DELETE FROM wins WHERE room = :roomId") suspend fun deleteRoomHistory(roomId: String)
    @Query("DELETE FROM tasks WHERE custom = 1") suspend fun clearCustomTasks()
    @Query("DELETE FROM tasks WHERE id = :id") suspend fun deleteCustomTask(id: String)
    @Query("DELETE FROM tasks") suspend fun clearTasks()
    @Query("DELETE FROM wins") suspend fun clearWins()
    @Query("DELETE FROM rooms") suspend fun clearRooms()
    @Query("DELETE FROM `objects`") suspend fun clearObjects()
    @Query("DELETE FROM session") suspend fun clearSession()
}
