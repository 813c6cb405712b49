package com.zaldero.app.domain

import java.time.ZonedDateTime

fun Preferences.reminder(slot: ReminderSlot) = when (slot) {
    ReminderSlot.MORNING -> DailyReminder(morningReminders, morningHour, morningMinute)
    // The evening slot reads the unprefixed preference fields.
    ReminderSlot.EVENING -> DailyReminder(reminders, reminderHour, reminderMinute)
}

/** Next wall-clock fire time strictly after [now]: today if still ahead, otherwise tomorrow. */
fun nextReminderAt(hour: Int, minute: Int, now: ZonedDateTime): ZonedDateTime {
    require(hour in 0..23 && minute in 0..59)
    fun at(days: Long): ZonedDateTime =
        now.toLocalDate().plusDays(days).atTime(hour, minute).atZone(now.zone)
    // A time equal to now counts as passed, so a reminder firing on time schedules tomorrow.
    return at(0).takeIf(now::isBefore) ?: at(1)
}
