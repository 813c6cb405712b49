/*
 * Posts, schedules and cancels the daily reminder notifications for each ReminderSlot. schedule
 * reads a slot's time from the preferences and sets a wake-up alarm whose broadcast PendingIntent
 * targets ReminderReceiver. That receiver calls show and then schedule again, so each fired alarm
 * arms the next one. When a slot should not be delivered, or notifications are blocked, schedule
 * cancels its alarm instead. A slot's requestCode identifies both its alarm and its posted
 * notification, which is how schedule can clear a notification that show posted.
 */
package com.zaldero.app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.domain.Preferences
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.domain.nextReminderAt
import com.zaldero.app.domain.reminder
import com.zaldero.app.domain.shouldDeliverReminder
import java.time.ZonedDateTime

object Reminders {
    private const val CHANNEL_ID = "gentle-reminders"

    fun schedule(context: Context, preferences: Preferences, only: ReminderSlot? = null) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val notificationsAllowed = allowed(context)
        val currentTime = ZonedDateTime.now()
        // A non-null only limits the loop to that slot, while null processes every slot.
        for (slot in listOf(only).filterNotNull().ifEmpty { ReminderSlot.entries }) {
            val intent = pending(context, slot)
            val reminder = preferences.reminder(slot)

            // No reminder can be shown: drop the alarm, and during vacation also clear a posted one.
            if (!preferences.shouldDeliverReminder(slot) || !notificationsAllowed) {
                alarmManager.cancel(intent)
                if (preferences.vacation != null) {
                    context.getSystemService(NotificationManager::class.java)!!.cancel(slot.requestCode)
                }
                continue
            }

            // currentTime is read once before the loop, so every slot is timed from the same
            // instant.
            val nextAt = nextReminderAt(reminder.hour, reminder.minute, currentTime)
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device.
            // setAndAllowWhileIdle is not exact, so the reminder may arrive later than nextAt.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextAt.toInstant().toEpochMilli(),
                intent,
            )
        }
    }

    /**
     * Below Android 13 no runtime permission is needed. From Android 13 on, POST_NOTIFICATIONS
     * must be granted, and in both cases the app's notifications must not be disabled.
     */
    fun allowed(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()

    fun show(context: Context, slot: ReminderSlot) {
        // The check is repeated here because ReminderReceiver calls show directly.
        if (!allowed(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(CHANNEL_ID, ContextCompat.getString(context, R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT)
        // Creating a channel that already exists does no harm, so this runs on every show.
        manager.createNotificationChannel(channel)
        // Request code 0 with FLAG_UPDATE_CURRENT gives every slot the same PendingIntent for
        // opening MainActivity.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = ContextCompat.getString(context, if (slot == ReminderSlot.MORNING) R.string.reminder_morning else R.string.reminder_evening)
        val body = ContextCompat.getString(context, R.string.reminder_body)
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Posting under the slot's requestCode replaces that slot's earlier notification.
        manager.notify(slot.requestCode, notification)
    }

    /**
     * Extras do not count when PendingIntents are matched, so the requestCode alone keeps each
     * slot's alarm separate. Because of that, rebuilding this intent later matches the existing
     * alarm and cancel can find it.
     */
    private fun pending(context: Context, slot: ReminderSlot): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            slot.requestCode,
            Intent(context, ReminderReceiver::class.java).putExtra("slot", slot.name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
