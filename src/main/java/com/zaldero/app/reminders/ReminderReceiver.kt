/*
 * Handles a reminder alarm broadcast on an IO coroutine. It waits for the application's
 * initialization, reads one snapshot of preferences, and works out which slot fired from the
 * intent. It shows that slot's notification only if the preferences allow it, then hands the slot
 * back to Reminders.schedule for its next alarm. Any exception is only logged, and the broadcast
 * is finished on every path.
 */
package com.zaldero.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zaldero.app.TidyApplication
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.domain.shouldDeliverReminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish() runs in the
        // finally block.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as TidyApplication
                app.initialization.await()
                val preferences = app.repository.preferences.first()
                val slot = if (intent.hasExtra("slot")) {
                    // An unknown slot name returns without showing or rescheduling anything,
                    // though finish still runs.
                    ReminderSlot.entries.firstOrNull { it.name == intent.getStringExtra("slot") } ?: return@launch
                } else {
                    // Intents without a slot extra are treated as the evening reminder.
                    ReminderSlot.EVENING
                }
                if (preferences.shouldDeliverReminder(slot)) Reminders.show(context, slot)
                // Scheduling runs even when nothing was shown, so the slot's alarm is cancelled if
                // delivery is now off.
                Reminders.schedule(context, preferences, slot)
            } catch (_: Exception) {
                Log.w("Tidy", "Daily reminder could not be delivered or rescheduled.")
            } finally {
                pending.finish()
            }
        }
    }
}
