/*
 * Holds the process-wide repository, automatic backups and accounts, and starts them in order on a
 * background coroutine. The three services are lazy, so nothing is built until first access, which
 * the startup coroutine triggers. Startup initializes the repository, then starts backups, then
 * completes initialization. Other code can await initialization to know startup has finished, or
 * to receive its error. Debug builds also reset locale, reminder and notification state first.
 */
package com.zaldero.app

import android.app.Application
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.room.Room
import com.zaldero.app.data.AutomaticBackups
import com.zaldero.app.data.GoogleAccounts
import com.zaldero.app.data.ROOM_MIGRATION_1_2
import com.zaldero.app.data.ROOM_MIGRATION_2_3
import com.zaldero.app.data.ROOM_MIGRATION_3_4
import com.zaldero.app.data.ROOM_MIGRATION_4_5
import com.zaldero.app.data.ROOM_MIGRATION_5_6
import com.zaldero.app.data.ROOM_MIGRATION_6_7
import com.zaldero.app.data.ROOM_MIGRATION_7_8
import com.zaldero.app.data.ROOM_MIGRATION_8_9
import com.zaldero.app.data.TidyDatabase
import com.zaldero.app.data.TidyRepository
import com.zaldero.app.domain.Preferences
import com.zaldero.app.reminders.Reminders
import com.zaldero.app.timer.TimerCleanup
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TidyApplication : Application() {
    /**
     * Room applies the migrations in sequence from the file's stored version up to 9; a version
     * gap without a matching migration makes opening the database fail.
     */
    val repository: TidyRepository by lazy {
        TidyRepository(
            context = this,
            database =
                Room.databaseBuilder(
                    this,
                    TidyDatabase::class.java,
                    "tidy.db",
                ).addMigrations(
                    ROOM_MIGRATION_1_2,
                    ROOM_MIGRATION_2_3,
                    ROOM_MIGRATION_3_4,
                    ROOM_MIGRATION_4_5,
                    ROOM_MIGRATION_5_6,
                    ROOM_MIGRATION_6_7,
                    ROOM_MIGRATION_7_8,
                    ROOM_MIGRATION_8_9,
                ).build(),
        )
    }
    val backups: AutomaticBackups by lazy { AutomaticBackups(this, repository) }
    val accounts: GoogleAccounts by lazy { GoogleAccounts(this) }
    /**
     * Completed exactly once, normally or with the startup error, so anything awaiting it never
     * waits forever.
     */
    val initialization = CompletableDeferred<Unit>()
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the IO dispatcher keeps
     * database work off the main thread.
     */
    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Called synchronously on the main thread, before any startup work is queued.
        TimerCleanup.cancel(this)
        startupScope.launch {
            try {
                // Debug builds start from a clean locale, reminder and notification state.
                if (BuildConfig.DEBUG) {
                    // Locale and notification calls are switched to Main. An empty locale list
                    // returns the app to the system locale, and scheduling with default
                    // Preferences resets reminders.
                    withContext(Dispatchers.Main) {
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
                        Reminders.schedule(this@TidyApplication, Preferences())
                        TimerCleanup.cancel(this@TidyApplication)
                        this@TidyApplication
                            .getSystemService(NotificationManager::class.java)
                            ?.cancelAll()
                    }
                }
                // The repository must be initialized before backups start, since backups are built
                // on top of it.
                repository.initialize()
                backups.start()
                initialization.complete(Unit)
            } catch (error: Exception) {
                // Any Exception from the steps above reaches awaiters through the deferred instead
                // of crashing the process.
                initialization.completeExceptionally(error)
            }
        }
    }
}
