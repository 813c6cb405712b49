/*
 * Builds a version 1 database by hand with raw SQL, holding two custom tasks and one win for each.
 * It then opens that file through Room with every migration from 1 to 9 and checks the rows that
 * come out. The asserts pin the migrated result: four default rooms under one selected default
 * home, tasks keeping their values, and wins keeping their rows with actualSeconds null.
 */
package com.zaldero.app.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.testing.initializedApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DatabaseMigrationTest {
    @Test
    fun migratesVersion1WithRowsToVersion9() = runBlocking<Unit> {
        val app = initializedApp()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE tasks (id TEXT NOT NULL, room TEXT NOT NULL, title TEXT NOT NULL, minutes INTEGER NOT NULL, effort INTEGER NOT NULL, frequency INTEGER NOT NULL, custom INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE wins (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, taskId TEXT NOT NULL, title TEXT NOT NULL, room TEXT NOT NULL, minutes INTEGER NOT NULL, at INTEGER NOT NULL, day INTEGER NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX index_wins_taskId_day ON wins(taskId, day)")
            db.execSQL("CREATE TABLE session (id INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO tasks VALUES ('custom-sofa', 'living', 'Sofa', 10, 2, 14, 1), ('custom-sink', 'kitchen', 'Sink', 5, 1, 3, 1)")
            db.execSQL("INSERT INTO wins (taskId, title, room, minutes, at, day) VALUES ('custom-sofa', 'Sofa', 'living', 10, 86400000, 1), ('custom-sink', 'Sink', 'kitchen', 5, 86500000, 1)")
            // Room reads this version to choose which migrations to run, so every step from 1
            // upward is applied.
            db.version = 1
        }
        val database = Room.databaseBuilder(app, TidyDatabase::class.java, "old.db").addMigrations(
            ROOM_MIGRATION_1_2, ROOM_MIGRATION_2_3, ROOM_MIGRATION_3_4, ROOM_MIGRATION_4_5,
            ROOM_MIGRATION_5_6, ROOM_MIGRATION_6_7, ROOM_MIGRATION_7_8, ROOM_MIGRATION_8_9,
        ).build()
        val dao = database.tidyDao()
        assertEquals(listOf("bedroom", "kitchen", "bathroom", "living"), dao.rooms().map { it.id })
        assertEquals(setOf("home-default"), dao.rooms().map { it.objectId }.toSet())
        assertEquals(listOf(ObjectEntity("home-default", "My home", true)), dao.objects())
        // The integer custom flag 1 comes back as true, and the other columns keep their values.
        assertEquals(
            TaskEntity("custom-sofa", "living", "Sofa", 10, 2, 14, true),
            dao.tasks().first { it.id == "custom-sofa" },
        )
        // Both wins pass the unique taskId-and-day index, since their task ids differ even though
        // both fall on day 1.
        assertEquals(listOf("custom-sink", "custom-sofa"), dao.wins().map { it.taskId })
        assertEquals(listOf(null, null), dao.wins().map { it.actualSeconds })
        database.close()
    }
}
