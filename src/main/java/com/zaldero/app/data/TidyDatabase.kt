/*
 * Room database at schema version 9 over five entities. Extension functions turn the domain Task,
 * Win and TidyRoom into rows. There is one Migration per version step from 1 to 9, which Room can
 * chain from an older file. The steps add tables, columns and indexes, drop one index and seed
 * rows, and the entity defaults must match what they add.
 */
package com.zaldero.app.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win

@Database(
    entities = [
        TaskEntity::class,
        WinEntity::class,
        RoomEntity::class,
        SessionEntity::class,
        ObjectEntity::class,
    ],
    version = 9,
    exportSchema = true,
)
abstract class TidyDatabase : RoomDatabase() { abstract fun tidyDao(): TidyDao }

/**
 * Mirror of TaskEntity.model(), so both must keep the same argument order.
 */
internal fun Task.entity() = TaskEntity(
    id,
    room,
    title,
    minutes,
    effort,
    frequency,
    custom,
    afterTaskId,
    delayDays,
    scheduledDay,
    repeatUnit,
    initialDirt,
    createdAt,
    dueOverrideDay,
    notes,
)
/**
 * Leaves out id, so WinEntity's default id is used.
 */
internal fun Win.entity() = WinEntity(taskId = taskId, title = title, room = room, minutes = minutes, at = at, day = day, actualSeconds = actualSeconds)
/**
 * The position comes from the caller and is the column that observeRooms and rooms sort by.
 */
internal fun TidyRoom.entity(position: Int) = RoomEntity(id, name, icon, custom, position, objectId)

internal val ROOM_MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `custom` INTEGER NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Seeds the three built-in rooms at positions 0 to 2.
        db.execSQL("INSERT INTO rooms VALUES ('bedroom', 'Room', 'room', 0, 0), ('kitchen', 'Kitchen', 'kitchen', 0, 1), ('bathroom', 'Bathroom', 'bathroom', 0, 2)")
        // Living room is added at position 3 only when a task or a win already refers to 'living'.
        db.execSQL("INSERT INTO rooms SELECT 'living', 'Living room', 'living', 0, 3 WHERE EXISTS (SELECT 1 FROM tasks WHERE room = 'living') OR EXISTS (SELECT 1 FROM wins WHERE room = 'living')")
    }
}

internal val ROOM_MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // afterTaskId and actualSeconds are nullable and delayDays defaults to 0, so existing rows
        // need no backfill.
        db.execSQL("ALTER TABLE tasks ADD COLUMN afterTaskId TEXT")
        db.execSQL("ALTER TABLE tasks ADD COLUMN delayDays INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE wins ADD COLUMN actualSeconds INTEGER")
    }
}

internal val ROOM_MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN scheduledDay INTEGER")
    }
}

internal val ROOM_MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN repeatUnit TEXT NOT NULL DEFAULT 'days'")
        db.execSQL("ALTER TABLE tasks ADD COLUMN initialDirt INTEGER")
        db.execSQL("DROP INDEX IF EXISTS index_wins_taskId_day")
        // Replaces the index on taskId and day with a unique one on taskId and at. Creating it
        // fails if existing rows already share both values.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_wins_taskId_at ON wins(taskId, at)")
    }
}

internal val ROOM_MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `objects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `selected` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Existing rooms are assigned 'home-default'. The matching object row is inserted as
        // selected only when at least one room exists.
        db.execSQL("ALTER TABLE rooms ADD COLUMN objectId TEXT NOT NULL DEFAULT 'home-default'")
        db.execSQL("INSERT INTO objects SELECT 'home-default', 'My home', 1 WHERE EXISTS (SELECT 1 FROM rooms)")
    }
}

internal val ROOM_MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN createdAt INTEGER")
    }
}

internal val ROOM_MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN dueOverrideDay INTEGER")
    }
}

internal val ROOM_MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A NOT NULL column needs the '' default for ALTER TABLE to fill existing rows, and it
        // matches the entity's defaultValue.
        db.execSQL("ALTER TABLE tasks ADD COLUMN notes TEXT NOT NULL DEFAULT ''")
    }
}
