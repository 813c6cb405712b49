package com.zaldero.app.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Version 9 is reached by ROOM_MIGRATION_8_9, so raising it calls for a further migration.
 */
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
