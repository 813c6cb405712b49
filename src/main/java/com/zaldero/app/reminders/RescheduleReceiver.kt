/*
 * Rebuilds the alarms for every reminder slot in the background when its broadcast arrives. It
 * waits for application initialization, takes one snapshot of preferences, and calls
 * Reminders.schedule with no slot. goAsync keeps the broadcast open until finish runs in the
 * finally block. Failures are only logged.
 */
package com.zaldero.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zaldero.app.TidyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/** Reschedules all daily reminder alarms from the stored preferences. */
class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as TidyApplication
                app.initialization.await()
                // Passing no slot makes schedule set or cancel the alarm for every ReminderSlot
                // entry.
                Reminders.schedule(context, app.repository.preferences.first())
            } catch (_: Exception) {
                Log.w("Tidy", "Daily reminder could not be rescheduled.")
            } finally {
                pending.finish()
            }
        }
    }
}
