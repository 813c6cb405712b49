/*
 * Tests evening and morning reminders end to end under Robolectric: turning a reminder on through
 * TidyViewModel, the alarm firing, turning it off, restoring alarms after boot, an unknown slot,
 * and the missing notification permission. The tests read shadow AlarmManager and
 * NotificationManager state. Work runs on the main looper, so the until helper idles that looper
 * between polls. The reminder time is one hour before now, so its expected trigger is the same
 * minute tomorrow.
 */
package com.zaldero.app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.testing.initializedApp
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RemindersTest {
    private val app = initializedApp()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    // A time one hour ago: its next occurrence is tomorrow.
    private val at = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(1)
    /**
     * The expected trigger time in epoch ms: the same minute one day after at.
     */
    private val next = at.plusDays(1).toInstant().toEpochMilli()

    /**
     * Polls the condition every 5 ms while it idles the main looper, then fails with the message
     * if it still does not hold after the timeout.
     */
    private fun until(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(what, condition())
    }

    private fun eveningOn(model: TidyViewModel = TidyViewModel(app), enabled: Boolean = true) {
        // Waits for the model to finish loading before it changes the reminder.
        until("model loaded") { !model.state.value.loading && !model.busy.value }
        model.reminder(ReminderSlot.EVENING, enabled, at.hour, at.minute)
        // Waits until the stored flag matches the request and the model is no longer busy.
        until("model saved the reminder") { !model.busy.value && model.state.value.preferences.reminders == enabled }
        // One more idle runs any main-looper work posted after the save, so the alarm state is
        // settled before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun turnOnSchedulesNextEveningAlarm() {
        grant()
        eveningOn()
        // Exactly one alarm is set, for tomorrow's time, and its intent carries the slot name
        // "EVENING".
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(next, alarm.triggerAtTime)
        assertEquals("EVENING", shadowOf(alarm.operation).savedIntent.getStringExtra("slot"))
    }

    @Test
    fun firedAlarmShowsNotificationAndSetsNextAlarm() {
        grant()
        eveningOn()
        // Firing the alarm must post one notification and set the next alarm, again for the same
        // time tomorrow.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        until("notification posted and next alarm set") { notifications.allNotifications.size == 1 && alarms.scheduledAlarms.size == 1 }
        val shown = shadowOf(notifications.allNotifications.single())
        assertEquals(app.getString(R.string.reminder_evening), shown.contentTitle)
        assertEquals(app.getString(R.string.reminder_body), shown.contentText)
        assertEquals(next, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun turnOffCancelsAlarm() {
        grant()
        val model = TidyViewModel(app)
        eveningOn(model)
        assertEquals(1, alarms.scheduledAlarms.size)
        // The same model turns the reminder off, so the alarm it set is removed.
        eveningOn(model, enabled = false)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun rebootRestoresStoredAlarms() {
        grant()
        runBlocking {
            // Saving through the repository alone sets no alarm; only the boot broadcast below
            // schedules both.
            app.repository.setReminder(ReminderSlot.MORNING, true, 7, 30)
            app.repository.setReminder(ReminderSlot.EVENING, true, at.hour, at.minute)
        }
        assertEquals(0, alarms.scheduledAlarms.size)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        until("both alarms restored") { alarms.scheduledAlarms.size == 2 }
        val slots = alarms.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.getStringExtra("slot") to it.triggerAtTime }
        assertEquals(next, slots["EVENING"])
        // The morning alarm falls at 7:30 local time in at's zone.
        assertEquals(LocalTime.of(7, 30), ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(slots.getValue("MORNING")), at.zone).toLocalTime())
    }

    @Test
    fun unknownSlotShowsNothing() {
        grant()
        runBlocking { app.repository.setReminder(ReminderSlot.EVENING, true, at.hour, at.minute) }
        var done = false
        val finished = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { done = true }
        }
        // The ordered broadcast's result receiver sets done once ReminderReceiver has handled
        // "NOON", a slot it does not know.
        app.sendOrderedBroadcast(Intent(app, ReminderReceiver::class.java).putExtra("slot", "NOON"), null, finished, null, 0, null, null)
        until("broadcast finished") { done }
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun nothingScheduledWithoutNotificationPermission() {
        // Without POST_NOTIFICATIONS granted, turning the reminder on schedules no alarm.
        eveningOn()
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
