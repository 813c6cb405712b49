/*
 * Builds the concrete Room database for TidyDatabase. The open delegate creates the five tables on
 * a fresh database and drops them when Room rebuilds from scratch. It also compares each existing
 * table against the expected columns, defaults and indices before the database is used. The same
 * five table names are repeated in createAllTables, dropAllTables, onValidateSchema, the
 * invalidation tracker and clearAllTables, so adding, renaming or removing a table means editing
 * every one of those lists together. The DAO is created once on first request and shared for the
 * life of the database object.
 */
package com.zaldero.app.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Hand-written in the shape of Room 2.7's generated code. The tables are created with the columns,
 * defaults and index that ROOM_MIGRATION_1_2 … ROOM_MIGRATION_8_9 leave, so a migrated database
 * and a new one validate alike.
 */
@Suppress("RedundantVisibilityModifier", "UNCHECKED_CAST")
public class TidyDatabase_Impl : TidyDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to tidyDao() still share a
   * single TidyDao_Impl built around this database.
   */
  private val _tidyDao: Lazy<TidyDao> = lazy { TidyDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 9, with IDENTITY_HASH passed as both the identity hash and the legacy hash.
    // Changing the schema means changing the version, the SQL below and the expected TableInfo in
    // onValidateSchema together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // NOT NULL columns that have a DEFAULT take that value when an INSERT leaves them out, and
        // the nullable ones take NULL. Every DEFAULT written here must match the default string
        // given in onValidateSchema character for character.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `room` TEXT NOT NULL, `title` TEXT NOT NULL, `minutes` INTEGER NOT NULL, `effort` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `custom` INTEGER NOT NULL, `afterTaskId` TEXT, `delayDays` INTEGER NOT NULL DEFAULT 0, `scheduledDay` INTEGER, `repeatUnit` TEXT NOT NULL DEFAULT 'days', `initialDirt` INTEGER, `createdAt` INTEGER, `dueOverrideDay` INTEGER, `notes` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the highest
        // row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wins` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` TEXT NOT NULL, `title` TEXT NOT NULL, `room` TEXT NOT NULL, `minutes` INTEGER NOT NULL, `at` INTEGER NOT NULL, `day` INTEGER NOT NULL, `actualSeconds` INTEGER)")
        // The unique index rejects a second win with the same taskId and the same at value. It
        // must match the Index entry built for wins during validation.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wins_taskId_at` ON `wins` (`taskId`, `at`)")
        // objectId falls back to 'home-default' when an insert omits it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `custom` INTEGER NOT NULL, `position` INTEGER NOT NULL, `objectId` TEXT NOT NULL DEFAULT 'home-default', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `objects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `selected` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room keeps its bookkeeping in room_master_table, which is not one of the app tables. For
        // that reason it is left out of dropAllTables and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A single row with id 42 stores the hash. INSERT OR REPLACE keeps it to one row when this
        // runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      // Drops only the five app tables, in the same order they are created. A table added to
      // createAllTables but not here would survive a destructive rebuild.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `wins`")
        connection.execSQL("DROP TABLE IF EXISTS `rooms`")
        connection.execSQL("DROP TABLE IF EXISTS `session`")
        connection.execSQL("DROP TABLE IF EXISTS `objects`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up change tracking on every open, so observers of the five tables are notified after
      // writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step, ahead of schema changes.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected shape and reads the actual one from the connection. It
      // returns a failure naming the table, its entity class and both shapes at the first
      // mismatch, in the order tasks, wins, rooms, session, objects. Only if all five match does
      // it return success.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are the name, the declared type, not-null, the primary-key position
        // (1 for the key, 0 otherwise), the default as SQL text, and the origin.
        _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("room", TableInfo.Column("room", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("minutes", TableInfo.Column("minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("effort", TableInfo.Column("effort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("frequency", TableInfo.Column("frequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("custom", TableInfo.Column("custom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("afterTaskId", TableInfo.Column("afterTaskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is written as SQL text. For example, "0" here pairs with DEFAULT 0 in the
        // CREATE statement, and "'days'" below keeps its quotes to pair with DEFAULT 'days'.
        _columnsTasks.put("delayDays", TableInfo.Column("delayDays", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("scheduledDay", TableInfo.Column("scheduledDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("repeatUnit", TableInfo.Column("repeatUnit", "TEXT", true, 0, "'days'", TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("initialDirt", TableInfo.Column("initialDirt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("dueOverrideDay", TableInfo.Column("dueOverrideDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("notes", TableInfo.Column("notes", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks, _indicesTasks)
        val _existingTasks: TableInfo = read(connection, "tasks")
        if (!_infoTasks.equals(_existingTasks)) {
          return RoomOpenDelegate.ValidationResult(false, "tasks(com.zaldero.app.data.TaskEntity).\n Expected:\n" +
              _infoTasks + "\n Found:\n" + _existingTasks)
        }
        val _columnsWins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWins.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("room", TableInfo.Column("room", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("minutes", TableInfo.Column("minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("day", TableInfo.Column("day", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWins.put("actualSeconds", TableInfo.Column("actualSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWins: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique, over taskId then at, both ascending. This mirrors index_wins_taskId_at exactly.
        _indicesWins.add(TableInfo.Index("index_wins_taskId_at", true, listOf("taskId", "at"), listOf("ASC", "ASC")))
        val _infoWins: TableInfo = TableInfo("wins", _columnsWins, _foreignKeysWins, _indicesWins)
        val _existingWins: TableInfo = read(connection, "wins")
        if (!_infoWins.equals(_existingWins)) {
          return RoomOpenDelegate.ValidationResult(false, "wins(com.zaldero.app.data.WinEntity).\n Expected:\n" +
              _infoWins + "\n Found:\n" + _existingWins)
        }
        val _columnsRooms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRooms.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("custom", TableInfo.Column("custom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("objectId", TableInfo.Column("objectId", "TEXT", true, 0, "'home-default'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRooms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRooms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRooms: TableInfo = TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms)
        val _existingRooms: TableInfo = read(connection, "rooms")
        if (!_infoRooms.equals(_existingRooms)) {
          return RoomOpenDelegate.ValidationResult(false, "rooms(com.zaldero.app.data.RoomEntity).\n Expected:\n" +
              _infoRooms + "\n Found:\n" + _existingRooms)
        }
        val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession)
        val _existingSession: TableInfo = read(connection, "session")
        if (!_infoSession.equals(_existingSession)) {
          return RoomOpenDelegate.ValidationResult(false, "session(com.zaldero.app.data.SessionEntity).\n Expected:\n" +
              _infoSession + "\n Found:\n" + _existingSession)
        }
        val _columnsObjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsObjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsObjects.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsObjects.put("selected", TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysObjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesObjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoObjects: TableInfo = TableInfo("objects", _columnsObjects, _foreignKeysObjects, _indicesObjects)
        val _existingObjects: TableInfo = read(connection, "objects")
        if (!_infoObjects.equals(_existingObjects)) {
          return RoomOpenDelegate.ValidationResult(false, "objects(com.zaldero.app.data.ObjectEntity).\n Expected:\n" +
              _infoObjects + "\n Found:\n" + _existingObjects)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no FTS shadow tables or views, so both maps stay empty. The tracker watches exactly
   * the five app tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tasks", "wins", "rooms", "session", "objects")
  }

  public override fun clearAllTables() {
    // false tells the clear step that no foreign keys need handling, which agrees with the empty
    // foreign-key sets used in validation.
    super.performClear(false, "tasks", "wins", "rooms", "session", "objects")
  }

  /**
   * Lists the type converter classes that TidyDao_Impl reports it needs, keyed by the DAO
   * interface.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TidyDao::class, TidyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations, so nothing changes the schema between versions automatically.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun tidyDao(): TidyDao = _tidyDao.value

  /**
   * IDENTITY_HASH is written into room_master_table and handed to the open delegate. It must
   * change whenever the schema does.
   */
  private companion object {
    const val IDENTITY_HASH: String = "9c1e2b7a4d3f6e8051a2b3c4d5e6f709"
  }
}
