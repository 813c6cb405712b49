/*
 * Reads and writes the objects, rooms, tasks, wins and session tables of a Room database,
 * converting rows to and from entity classes for TidyDao. Every write runs through
 * performSuspending with arguments false, true, meaning a writable connection inside a
 * transaction. Each write either uses one of the prepared adapters held in the fields or binds its
 * own SQL. One-shot reads use true, false, meaning a read-only connection with no transaction. The
 * observe methods wrap the same SELECTs in createFlow, which re-runs a query and emits a fresh
 * result whenever Room reports a write to the named table. Some deletes depend on call order:
 * unlinkRoomChildren finds a room's tasks with a sub-select, so it only has an effect while those
 * tasks still exist.
 */
package com.zaldero.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds a single RoomDatabase and has no mutable fields of its own, so all state lives in the
 * database and the adapters are reused on every call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class TidyDao_Impl(
  __db: RoomDatabase,
) : TidyDao {
  /**
   * Every method borrows its connection from this database through performSuspending or
   * createFlow. It is set once in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Used by insertObject. INSERT OR REPLACE means a row that clashes with an existing row on a
   * unique or primary key is deleted and the new row stored, so no conflict error is raised and
   * the latest values win.
   */
  private val __insertAdapterOfObjectEntity: EntityInsertAdapter<ObjectEntity> =
      object : EntityInsertAdapter<ObjectEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `objects` (`id`,`name`,`selected`) VALUES (?,?,?)"

    // Placeholders are 1-based and follow the column list in createQuery, so the bind order must
    // match it exactly: 1 id, 2 name, 3 selected.
    protected override fun bind(statement: SQLiteStatement, entity: ObjectEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers turn any
      // nonzero value back into true.
      val _tmp: Int = if (entity.selected) 1 else 0
      statement.bindLong(3, _tmp.toLong())
    }
  }

  /**
   * Used by insertRooms for a whole list, with the same replace-on-clash rule as objects. objectId
   * is stored by value, and nothing in this adapter checks that a matching object row exists.
   */
  private val __insertAdapterOfRoomEntity: EntityInsertAdapter<RoomEntity> =
      object : EntityInsertAdapter<RoomEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `rooms` (`id`,`name`,`icon`,`custom`,`position`,`objectId`) VALUES (?,?,?,?,?,?)"

    // Six placeholders in column order: id, name, icon, custom, position, objectId.
    protected override fun bind(statement: SQLiteStatement, entity: RoomEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.icon)
      // custom becomes 1 or 0, and observeRooms and rooms read any nonzero value back as true.
      val _tmp: Int = if (entity.custom) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      // The Int position is widened to Long for binding. observeRooms and rooms sort on this value
      // first and on id second.
      statement.bindLong(5, entity.position.toLong())
      statement.bindText(6, entity.objectId)
    }
  }

  /**
   * Writes a full TaskEntity row, replacing on a key clash. Because REPLACE removes the clashing
   * row before inserting, every column of a re-inserted task comes from the new entity, including
   * nulls.
   */
  private val __insertAdapterOfTaskEntity: EntityInsertAdapter<TaskEntity> =
      object : EntityInsertAdapter<TaskEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `tasks` (`id`,`room`,`title`,`minutes`,`effort`,`frequency`,`custom`,`afterTaskId`,`delayDays`,`scheduledDay`,`repeatUnit`,`initialDirt`,`createdAt`,`dueOverrideDay`,`notes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Fifteen placeholders in column order. The nullable fields afterTaskId, scheduledDay,
    // initialDirt, createdAt and dueOverrideDay bind SQL NULL when null, and the readers' isNull
    // checks turn those back into Kotlin null.
    protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.room)
      statement.bindText(3, entity.title)
      statement.bindLong(4, entity.minutes.toLong())
      statement.bindLong(5, entity.effort.toLong())
      statement.bindLong(6, entity.frequency.toLong())
      val _tmp: Int = if (entity.custom) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      // Copied to a local so the null check and the bind see the same value. A NULL here is the
      // same state that unlinkChildren and unlinkRoomChildren write when they clear a link.
      val _tmpAfterTaskId: String? = entity.afterTaskId
      if (_tmpAfterTaskId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpAfterTaskId)
      }
      statement.bindLong(9, entity.delayDays.toLong())
      val _tmpScheduledDay: Long? = entity.scheduledDay
      if (_tmpScheduledDay == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpScheduledDay)
      }
      // repeatUnit is non-null text, so it is bound directly without a null branch.
      statement.bindText(11, entity.repeatUnit)
      val _tmpInitialDirt: Int? = entity.initialDirt
      if (_tmpInitialDirt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpInitialDirt.toLong())
      }
      val _tmpCreatedAt: Long? = entity.createdAt
      if (_tmpCreatedAt == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpCreatedAt)
      }
      val _tmpDueOverrideDay: Long? = entity.dueOverrideDay
      if (_tmpDueOverrideDay == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpDueOverrideDay)
      }
      // notes is non-null, so it also binds as text with no null branch.
      statement.bindText(15, entity.notes)
    }
  }

  /**
   * Used by insertWin. Unlike the other inserts, OR ABORT makes a key clash throw instead of
   * replacing the row. The exception then leaves insertWin's transaction without committing.
   */
  private val __insertAdapterOfWinEntity: EntityInsertAdapter<WinEntity> =
      object : EntityInsertAdapter<WinEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite assign the id when that column is
    // the integer primary key; any other id is stored as given. Example: WinEntity(id = 0, ...)
    // gets a fresh id, while WinEntity(id = 7, ...) is stored as 7 or aborts if 7 already exists.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `wins` (`id`,`taskId`,`title`,`room`,`minutes`,`at`,`day`,`actualSeconds`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WinEntity) {
      // The id is bound as-is; the 0 case is handled by nullif in the SQL, not here.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.taskId)
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.room)
      statement.bindLong(5, entity.minutes.toLong())
      statement.bindLong(6, entity.at)
      statement.bindLong(7, entity.day)
      // A null actualSeconds becomes SQL NULL, and observeWins and wins map it back to null.
      val _tmpActualSeconds: Long? = entity.actualSeconds
      if (_tmpActualSeconds == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpActualSeconds)
      }
    }
  }

  /**
   * Stores the session as one JSON string keyed by an Int id; replace-on-clash lets saveSession
   * overwrite the row with the same id. Both readers only select id = 0, so a session saved under
   * any other id is never returned by session or observeSession.
   */
  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity> =
      object : EntityInsertAdapter<SessionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `session` (`id`,`json`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
      // The Int id is widened to Long; session and observeSession narrow it back with toInt().
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.json)
    }
  }

  /**
   * Used by updateTask. UPDATE OR ABORT rewrites every column of the row whose id equals the
   * entity's id, and throws on a constraint clash instead of replacing anything.
   */
  private val __updateAdapterOfTaskEntity: EntityDeleteOrUpdateAdapter<TaskEntity> =
      object : EntityDeleteOrUpdateAdapter<TaskEntity>() {
    // The SET list includes id, bound to the same value as the WHERE clause, so this adapter
    // cannot change a task's id. An entity whose id has no row matches nothing and changes zero
    // rows.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `tasks` SET `id` = ?,`room` = ?,`title` = ?,`minutes` = ?,`effort` = ?,`frequency` = ?,`custom` = ?,`afterTaskId` = ?,`delayDays` = ?,`scheduledDay` = ?,`repeatUnit` = ?,`initialDirt` = ?,`createdAt` = ?,`dueOverrideDay` = ?,`notes` = ? WHERE `id` = ?"

    // Binds 1 to 15 exactly like the insert adapter, then adds one more placeholder for the WHERE
    // clause.
    protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.room)
      statement.bindText(3, entity.title)
      statement.bindLong(4, entity.minutes.toLong())
      statement.bindLong(5, entity.effort.toLong())
      statement.bindLong(6, entity.frequency.toLong())
      val _tmp: Int = if (entity.custom) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmpAfterTaskId: String? = entity.afterTaskId
      if (_tmpAfterTaskId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpAfterTaskId)
      }
      statement.bindLong(9, entity.delayDays.toLong())
      val _tmpScheduledDay: Long? = entity.scheduledDay
      if (_tmpScheduledDay == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpScheduledDay)
      }
      statement.bindText(11, entity.repeatUnit)
      val _tmpInitialDirt: Int? = entity.initialDirt
      if (_tmpInitialDirt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpInitialDirt.toLong())
      }
      val _tmpCreatedAt: Long? = entity.createdAt
      if (_tmpCreatedAt == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpCreatedAt)
      }
      val _tmpDueOverrideDay: Long? = entity.dueOverrideDay
      if (_tmpDueOverrideDay == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpDueOverrideDay)
      }
      statement.bindText(15, entity.notes)
      // Placeholder 16 is the WHERE id. With 1 and 16 both taken from entity.id, the row is found
      // and keeps its id.
      statement.bindText(16, entity.id)
    }
  }
  /**
   * Stores the constructor argument in the field that all methods use.
   */
  init {
    this.__db = __db
  }

  /**
   * The whole insert runs in one transaction, so it either commits completely or, on an exception,
   * not at all.
   */
  public override suspend fun insertObject(value: ObjectEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfObjectEntity.insert(_connection, value)
  }

  /**
   * All rooms in the list are inserted in one transaction, so a failure partway leaves none of
   * them written. An empty list writes nothing.
   */
  public override suspend fun insertRooms(rooms: List<RoomEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRoomEntity.insert(_connection, rooms)
  }

  /**
   * Same single-transaction behaviour as insertRooms, applied to the task list. A task whose id
   * already exists is fully replaced, not merged.
   */
  public override suspend fun insertTasks(tasks: List<TaskEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTaskEntity.insert(_connection, tasks)
  }

  /**
   * Returns the rowid SQLite reports for the new row. When the entity's id was 0, this is the id
   * SQLite picked through the nullif in the adapter.
   */
  public override suspend fun insertWin(win: WinEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val result = __insertAdapterOfWinEntity.insertAndReturnId(_connection, win)
    // The id is returned from the transaction block, so it reaches the caller only after the
    // transaction has committed.
    result
  }

  /**
   * With OR REPLACE, saving again under the same id overwrites the previous JSON rather than
   * failing.
   */
  public override suspend fun saveSession(session: SessionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }

  /**
   * Returns the number of rows the update changed, which is 0 when no task has the given id. This
   * lets callers tell a missing task apart from a successful update.
   */
  public override suspend fun updateTask(task: TaskEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    var _result = 0
    // handle returns the changed-row count of the single UPDATE, added to the starting 0.
    _result += __updateAdapterOfTaskEntity.handle(_connection, task)
    _result
  }

  /**
   * Returns a cold flow. Room runs the query when the flow is collected and again after each write
   * it sees on the objects table, emitting a whole new list each time. The false argument means
   * the query runs without a transaction.
   */
  public override fun observeObjects(): Flow<List<ObjectEntity>> {
    // ORDER BY rowid returns rows in their storage order, not by id or name.
    val _sql: String = "SELECT * FROM objects ORDER BY rowid"
    return createFlow(__db, false, arrayOf("objects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Because the query uses SELECT *, columns are looked up by name. If a column is missing
        // from the result, this throws rather than reading the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
        val _result: MutableList<ObjectEntity> = mutableListOf()
        // step() advances one row and returns false after the last, so an empty table yields an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: ObjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSelected).toInt()
          // Any nonzero stored value reads as true, matching the 1 and 0 the insert adapter
          // writes.
          _tmpSelected = _tmp != 0
          _item = ObjectEntity(_tmpId,_tmpName,_tmpSelected)
          _result.add(_item)
        }
        _result
      } finally {
        // finally closes the statement even when a column lookup or read throws, so a failing
        // query does not leave the statement open on the borrowed connection.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeObjects, with the same SQL and row mapping. It runs once on a
   * read-only connection with no transaction.
   */
  public override suspend fun objects(): List<ObjectEntity> {
    val _sql: String = "SELECT * FROM objects ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
        val _result: MutableList<ObjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ObjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSelected).toInt()
          _tmpSelected = _tmp != 0
          _item = ObjectEntity(_tmpId,_tmpName,_tmpSelected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-emits whenever the rooms table changes. Writes to tasks or objects do not trigger it,
   * because only rooms is listed.
   */
  public override fun observeRooms(): Flow<List<RoomEntity>> {
    // Sorted by position, with id as the tie-break. Example: rows (0, "c"), (1, "b") and (1, "a")
    // come back as c, a, b.
    val _sql: String = "SELECT * FROM rooms ORDER BY position, id"
    return createFlow(__db, false, arrayOf("rooms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfCustom: Int = getColumnIndexOrThrow(_stmt, "custom")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfObjectId: Int = getColumnIndexOrThrow(_stmt, "objectId")
        val _result: MutableList<RoomEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoomEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCustom).toInt()
          _tmpCustom = _tmp != 0
          val _tmpPosition: Int
          // position is read as a Long and narrowed with toInt(), which only round-trips values
          // that were written from an Int.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpObjectId: String
          _tmpObjectId = _stmt.getText(_columnIndexOfObjectId)
          _item = RoomEntity(_tmpId,_tmpName,_tmpIcon,_tmpCustom,_tmpPosition,_tmpObjectId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeRooms, with the same order and mapping. It runs once on a read-only
   * connection with no transaction.
   */
  public override suspend fun rooms(): List<RoomEntity> {
    val _sql: String = "SELECT * FROM rooms ORDER BY position, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfCustom: Int = getColumnIndexOrThrow(_stmt, "custom")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfObjectId: Int = getColumnIndexOrThrow(_stmt, "objectId")
        val _result: MutableList<RoomEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoomEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCustom).toInt()
          _tmpCustom = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpObjectId: String
          _tmpObjectId = _stmt.getText(_columnIndexOfObjectId)
          _item = RoomEntity(_tmpId,_tmpName,_tmpIcon,_tmpCustom,_tmpPosition,_tmpObjectId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the full task list whenever the tasks table changes. Changes to rooms or wins do not
   * re-run it.
   */
  public override fun observeTasks(): Flow<List<TaskEntity>> {
    // Ids are bound and read as text, so this is string order: "t10" comes before "t2".
    val _sql: String = "SELECT * FROM tasks ORDER BY id"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRoom: Int = getColumnIndexOrThrow(_stmt, "room")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfEffort: Int = getColumnIndexOrThrow(_stmt, "effort")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfCustom: Int = getColumnIndexOrThrow(_stmt, "custom")
        val _columnIndexOfAfterTaskId: Int = getColumnIndexOrThrow(_stmt, "afterTaskId")
        val _columnIndexOfDelayDays: Int = getColumnIndexOrThrow(_stmt, "delayDays")
        val _columnIndexOfScheduledDay: Int = getColumnIndexOrThrow(_stmt, "scheduledDay")
        val _columnIndexOfRepeatUnit: Int = getColumnIndexOrThrow(_stmt, "repeatUnit")
        val _columnIndexOfInitialDirt: Int = getColumnIndexOrThrow(_stmt, "initialDirt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueOverrideDay: Int = getColumnIndexOrThrow(_stmt, "dueOverrideDay")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRoom: String
          _tmpRoom = _stmt.getText(_columnIndexOfRoom)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMinutes: Int
          // minutes, effort and frequency were written from Int values and are narrowed back from
          // Long.
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpEffort: Int
          _tmpEffort = _stmt.getLong(_columnIndexOfEffort).toInt()
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCustom).toInt()
          _tmpCustom = _tmp != 0
          // Each nullable column is checked with isNull before reading, so a stored NULL becomes
          // Kotlin null instead of 0 or a default.
          val _tmpAfterTaskId: String?
          if (_stmt.isNull(_columnIndexOfAfterTaskId)) {
            _tmpAfterTaskId = null
          } else {
            _tmpAfterTaskId = _stmt.getText(_columnIndexOfAfterTaskId)
          }
          val _tmpDelayDays: Int
          _tmpDelayDays = _stmt.getLong(_columnIndexOfDelayDays).toInt()
          val _tmpScheduledDay: Long?
          if (_stmt.isNull(_columnIndexOfScheduledDay)) {
            _tmpScheduledDay = null
          } else {
            _tmpScheduledDay = _stmt.getLong(_columnIndexOfScheduledDay)
          }
          val _tmpRepeatUnit: String
          _tmpRepeatUnit = _stmt.getText(_columnIndexOfRepeatUnit)
          val _tmpInitialDirt: Int?
          if (_stmt.isNull(_columnIndexOfInitialDirt)) {
            _tmpInitialDirt = null
          } else {
            _tmpInitialDirt = _stmt.getLong(_columnIndexOfInitialDirt).toInt()
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpDueOverrideDay: Long?
          if (_stmt.isNull(_columnIndexOfDueOverrideDay)) {
            _tmpDueOverrideDay = null
          } else {
            _tmpDueOverrideDay = _stmt.getLong(_columnIndexOfDueOverrideDay)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          // Arguments are passed by position and must follow TaskEntity's parameter order.
          // Swapping two columns of the same type, such as minutes and effort, would still compile
          // but mix up the values.
          _item = TaskEntity(_tmpId,_tmpRoom,_tmpTitle,_tmpMinutes,_tmpEffort,_tmpFrequency,_tmpCustom,_tmpAfterTaskId,_tmpDelayDays,_tmpScheduledDay,_tmpRepeatUnit,_tmpInitialDirt,_tmpCreatedAt,_tmpDueOverrideDay,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits completions newest first by at. Wins that share the same at value have no defined order
   * between them.
   */
  public override fun observeWins(): Flow<List<WinEntity>> {
    val _sql: String = "SELECT * FROM wins ORDER BY at DESC"
    return createFlow(__db, false, arrayOf("wins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfRoom: Int = getColumnIndexOrThrow(_stmt, "room")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfActualSeconds: Int = getColumnIndexOrThrow(_stmt, "actualSeconds")
        val _result: MutableList<WinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WinEntity
          val _tmpId: Long
          // The id is read as a Long, the same value insertWin returned when the row was created.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpRoom: String
          _tmpRoom = _stmt.getText(_columnIndexOfRoom)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          // actualSeconds can be NULL when a win was stored without a measured duration, so it is
          // checked before reading.
          val _tmpActualSeconds: Long?
          if (_stmt.isNull(_columnIndexOfActualSeconds)) {
            _tmpActualSeconds = null
          } else {
            _tmpActualSeconds = _stmt.getLong(_columnIndexOfActualSeconds)
          }
          _item = WinEntity(_tmpId,_tmpTaskId,_tmpTitle,_tmpRoom,_tmpMinutes,_tmpAt,_tmpDay,_tmpActualSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most one SessionEntity: the row with id 0, or null when none exists, for example
   * after clearSession. Any write to the session table triggers a re-query, even a write under
   * another id.
   */
  public override fun observeSession(): Flow<SessionEntity?> {
    val _sql: String = "SELECT * FROM session WHERE id = 0"
    return createFlow(__db, false, arrayOf("session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        // Only one step is taken, so any further row is ignored. If step() returns false on the
        // first call, the result is null.
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = SessionEntity(_tmpId,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeTasks, with the same ordering and null handling. It runs once on a
   * read-only connection.
   */
  public override suspend fun tasks(): List<TaskEntity> {
    val _sql: String = "SELECT * FROM tasks ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRoom: Int = getColumnIndexOrThrow(_stmt, "room")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfEffort: Int = getColumnIndexOrThrow(_stmt, "effort")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfCustom: Int = getColumnIndexOrThrow(_stmt, "custom")
        val _columnIndexOfAfterTaskId: Int = getColumnIndexOrThrow(_stmt, "afterTaskId")
        val _columnIndexOfDelayDays: Int = getColumnIndexOrThrow(_stmt, "delayDays")
        val _columnIndexOfScheduledDay: Int = getColumnIndexOrThrow(_stmt, "scheduledDay")
        val _columnIndexOfRepeatUnit: Int = getColumnIndexOrThrow(_stmt, "repeatUnit")
        val _columnIndexOfInitialDirt: Int = getColumnIndexOrThrow(_stmt, "initialDirt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueOverrideDay: Int = getColumnIndexOrThrow(_stmt, "dueOverrideDay")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRoom: String
          _tmpRoom = _stmt.getText(_columnIndexOfRoom)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpEffort: Int
          _tmpEffort = _stmt.getLong(_columnIndexOfEffort).toInt()
          val _tmpFrequency: Int
          _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          val _tmpCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCustom).toInt()
          _tmpCustom = _tmp != 0
          val _tmpAfterTaskId: String?
          if (_stmt.isNull(_columnIndexOfAfterTaskId)) {
            _tmpAfterTaskId = null
          } else {
            _tmpAfterTaskId = _stmt.getText(_columnIndexOfAfterTaskId)
          }
          val _tmpDelayDays: Int
          _tmpDelayDays = _stmt.getLong(_columnIndexOfDelayDays).toInt()
          val _tmpScheduledDay: Long?
          if (_stmt.isNull(_columnIndexOfScheduledDay)) {
            _tmpScheduledDay = null
          } else {
            _tmpScheduledDay = _stmt.getLong(_columnIndexOfScheduledDay)
          }
          val _tmpRepeatUnit: String
          _tmpRepeatUnit = _stmt.getText(_columnIndexOfRepeatUnit)
          val _tmpInitialDirt: Int?
          if (_stmt.isNull(_columnIndexOfInitialDirt)) {
            _tmpInitialDirt = null
          } else {
            _tmpInitialDirt = _stmt.getLong(_columnIndexOfInitialDirt).toInt()
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpDueOverrideDay: Long?
          if (_stmt.isNull(_columnIndexOfDueOverrideDay)) {
            _tmpDueOverrideDay = null
          } else {
            _tmpDueOverrideDay = _stmt.getLong(_columnIndexOfDueOverrideDay)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = TaskEntity(_tmpId,_tmpRoom,_tmpTitle,_tmpMinutes,_tmpEffort,_tmpFrequency,_tmpCustom,_tmpAfterTaskId,_tmpDelayDays,_tmpScheduledDay,_tmpRepeatUnit,_tmpInitialDirt,_tmpCreatedAt,_tmpDueOverrideDay,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeWins, newest first. It runs once on a read-only connection with no
   * transaction.
   */
  public override suspend fun wins(): List<WinEntity> {
    val _sql: String = "SELECT * FROM wins ORDER BY at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfRoom: Int = getColumnIndexOrThrow(_stmt, "room")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfActualSeconds: Int = getColumnIndexOrThrow(_stmt, "actualSeconds")
        val _result: MutableList<WinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WinEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpRoom: String
          _tmpRoom = _stmt.getText(_columnIndexOfRoom)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpActualSeconds: Long?
          if (_stmt.isNull(_columnIndexOfActualSeconds)) {
            _tmpActualSeconds = null
          } else {
            _tmpActualSeconds = _stmt.getLong(_columnIndexOfActualSeconds)
          }
          _item = WinEntity(_tmpId,_tmpTaskId,_tmpTitle,_tmpRoom,_tmpMinutes,_tmpAt,_tmpDay,_tmpActualSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeSession. It returns the id 0 row or null, read once without a
   * transaction.
   */
  public override suspend fun session(): SessionEntity? {
    val _sql: String = "SELECT * FROM session WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = SessionEntity(_tmpId,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Marks the object with the given id as selected and every other object as unselected.
  public override suspend fun selectObject(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE objects SET selected = (id = ?)"
    // The comparison (id = ?) evaluates to 1 for the matching row and 0 for every other row, so
    // one statement updates the whole table. An id that matches nothing leaves all objects
    // unselected.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() runs the UPDATE; its return value is ignored because an UPDATE produces no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every object row in one statement. Rooms keep their objectId values, since nothing
   * here touches the rooms table.
   */
  public override suspend fun clearObjects(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM objects"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resets only dueOverrideDay for one task and leaves its other columns alone, unlike updateTask,
   * which rewrites the whole row. An unknown id changes nothing and raises no error.
   */
  public override suspend fun clearDueOverride(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE tasks SET dueOverrideDay = NULL WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes a win only when id, taskId and at all match, so a mismatched triple deletes nothing.
   * Example: id 5 with a different at value returns 0.
   */
  public override suspend fun deleteCompletion(
    id: Long,
    taskId: String,
    at: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wins WHERE id = ? AND taskId = ? AND at = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _argIndex = 2
      _stmt.bindText(_argIndex, taskId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, at)
      // The DELETE must be stepped before the change count is read below; otherwise the count
      // would describe an earlier statement.
      _stmt.step()
      // Reads the number of rows changed by the most recent statement on this connection, which is
      // the DELETE just stepped, and returns it as the result.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * The custom = 1 guard means tasks stored with custom 0 are left in place without any error.
   * Links from other tasks through afterTaskId are not cleared here; unlinkChildren does that.
   */
  public override suspend fun deleteCustomTask(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM tasks WHERE id = ? AND custom = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears afterTaskId and resets delayDays to 0 together on every task that points at the given
   * id, so no task keeps a delay without a link. It matches by value, whether or not the task with
   * that id still exists.
   */
  public override suspend fun unlinkChildren(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE tasks SET afterTaskId = NULL, delayDays = 0 WHERE afterTaskId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every task with custom = 1 and keeps the rest. afterTaskId values that point at the
   * removed tasks are left as they are.
   */
  public override suspend fun clearCustomTasks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM tasks WHERE custom = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all completion history at once. Observers of wins then receive an empty list.
   */
  public override suspend fun clearWins(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wins"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all session rows, not just id 0. Afterwards session returns null and observeSession
   * emits null.
   */
  public override suspend fun clearSession(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM session"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every task, custom or not. Wins keep their taskId values, since only the tasks table
   * is touched.
   */
  public override suspend fun clearTasks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM tasks"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every room. Tasks and wins that refer to rooms through their room column are not
   * changed here.
   */
  public override suspend fun clearRooms(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rooms"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears links that point at tasks in the given room, including links from tasks in other rooms.
   */
  public override suspend fun unlinkRoomChildren(roomId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE tasks SET afterTaskId = NULL, delayDays = 0 WHERE afterTaskId IN (SELECT id FROM tasks WHERE room = ?)"
    // The sub-select reads the room's current tasks from the tasks table, so it must run before
    // deleteRoomTasks; afterwards it would match nothing and leave the links in place.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, roomId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every task whose room column equals roomId. The rooms row itself stays until
   * deleteRoom removes it.
   */
  public override suspend fun deleteRoomTasks(roomId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM tasks WHERE room = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, roomId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes completions by their stored room value, so that room's history is deleted even if its
   * tasks remain.
   */
  public override suspend fun deleteRoomHistory(roomId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM wins WHERE room = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, roomId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only the room row; its tasks and wins stay unless deleteRoomTasks and
   * deleteRoomHistory are also called. Each of these calls opens its own transaction here, so the
   * sequence as a whole is not atomic unless a caller wraps it.
   */
  public override suspend fun deleteRoom(roomId: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM rooms WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, roomId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, because every column maps to a String, Long, Int or Boolean
     * that the bind and read code handles directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
