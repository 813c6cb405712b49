/*
 * Freezes task due days when a vacation starts and shifts them by the days away; beginVacation
 * takes the snapshot, vacationUpdates moves matching tasks forward, and reminders are not
 * delivered while a vacation is set.
 */
package com.zaldero.app.domain

import java.time.LocalDate

data class Vacation(
    val startedDay: Long,
    val tasks: List<VacationTask>,
)

fun vacationDays(vacation: Vacation, today: Long): Long = (today - vacation.startedDay)
    .coerceAtLeast(0)

fun beginVacation(tasks: List<Task>, history: List<Win>, today: Long): Vacation {
    val limit = LocalDate.of(2100, 12, 31).toEpochDay()
    require(today in 0..limit)
    val completion = latestCompletionDays(history)
    return Vacation(today, tasks.mapNotNull { task ->
        val completedAt = completion.days[task.id]
        if (task.isOneTime && completedAt != null) return@mapNotNull null
        // Precedence: the override, else the next due after the last completion (hour tasks add
        // frequency hours to its time), else the scheduled day, else today.
        val baseDue = task.dueOverrideDay ?: completedAt?.let {
            if (task.repeatUnit == "hours") {
                val nextMillis = completion.times.getValue(task.id) + task.frequency * 3_600_000L
                dayAt(nextMillis)
            } else nextDueDay(task, it)
        } ?: task.scheduledDay ?: today
        // A chained task waits for its predecessor: done on day 100 with delay 3 and base 101
        // gives 103.
        val sequenceDue = task.afterTaskId?.let(completion.days::get)
            ?.let { maxOf(baseDue, it + task.delayDays) } ?: baseDue
        VacationTask(task, sequenceDue.coerceIn(0, limit), completion.times[task.id])
    })
}

fun vacationUpdates(vacation: Vacation, tasks: List<Task>, history: List<Win>, today: Long): List<Task> {
    val elapsed = vacationDays(vacation, today)
    if (elapsed == 0L) return emptyList()
    val completion = latestCompletionDays(history)
    val frozen = vacation.tasks.associateBy { it.task.id }
    val limit = LocalDate.of(2100, 12, 31).toEpochDay()
    return tasks.mapNotNull { task ->
        val snapshot = frozen[task.id]?.takeIf {
            // A task whose completion or schedule changed since the start is dropped, keeping its
            // own due day.
            completion.times[task.id] == it.completedAt &&
                task.frequency == it.task.frequency &&
                task.repeatUnit == it.task.repeatUnit &&
                task.scheduledDay == it.task.scheduledDay &&
                task.dueOverrideDay == it.task.dueOverrideDay &&
                task.afterTaskId == it.task.afterTaskId &&
                task.delayDays == it.task.delayDays
        } ?: return@mapNotNull null
        // A frozen due day of 200 after 5 days away becomes 205, capped at the 2100-12-31 epoch
        // day.
        task.copy(dueOverrideDay = (snapshot.dueDay + elapsed).coerceAtMost(limit))
    }
}

fun Preferences.shouldDeliverReminder(slot: ReminderSlot): Boolean = vacation == null &&
    reminder(slot).enabled
