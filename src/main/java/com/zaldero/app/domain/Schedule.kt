/*
 * Decides which tasks appear on a given epoch day and on what due day, and maps epoch days to week
 * pages for a pager. scheduledTasks reads the latest completions from history once. It then
 * applies one-time, prerequisite and due-condition rules to each task, treating today differently
 * from other days. Only today can mark a task available, past days show nothing, and future days
 * project repeats forward. The result is ordered by due day, then title.
 */
package com.zaldero.app.domain

import java.time.LocalDate
import java.time.ZoneId

fun scheduledTasks(
    tasks: List<Task>,
    history: List<Win>,
    day: Long,
    today: Long,
    nowMillis: Long = System.currentTimeMillis(),
): List<ScheduledTask> {
    val index = latestCompletionDays(history)
    return tasks.mapNotNull { task ->
        val lastCompletion = index.days[task.id]
        // A one-time task disappears once any completion exists.
        if (task.isOneTime && lastCompletion != null) return@mapNotNull null
        val condition = conditionFromIndex(task, index, today, nowMillis)
        var due = condition.dueDay ?: today
        task.afterTaskId?.let { prerequisite ->
            val prerequisiteDay = index.days[prerequisite] ?: return@mapNotNull null
            // A follow-up waits until its prerequisite has been done at least once. After the
            // follow-up is completed, it stays hidden until the prerequisite is completed again
            // later.
            if (lastCompletion != null && index.times.getValue(prerequisite) <= index.times.getValue(task.id)) return@mapNotNull null
            // For example, a prerequisite done on day 100 with delayDays 2 makes the follow-up due
            // no earlier than day 102.
            due = maxOf(due, prerequisiteDay + task.delayDays)
        }
        val available = day == today && isDueOnDay(task, index, today, nowMillis)
        if (day == today) {
            if (due > day) return@mapNotNull null
            // A task done before only reappears today when isDueOnDay reports a new occurrence.
            if (lastCompletion != null && !available) return@mapNotNull null
        } else {
            if (day < today) return@mapNotNull null
            due = maxOf(due, today)
            if (task.afterTaskId != null && due != day) return@mapNotNull null
            if (task.repeatUnit == "hours") {
                val zone = ZoneId.systemDefault()
                // Day bounds come from local midnights in the system zone, so a day can span 23 or
                // 25 hours across a clock change.
                val start = LocalDate.ofEpochDay(day).atStartOfDay(zone).toInstant().toEpochMilli()
                val end = LocalDate.ofEpochDay(day + 1).atStartOfDay(zone).toInstant().toEpochMilli()
                // The first occurrence is the start of the override day, else one interval after
                // the last completion, else the start of the due day.
                val anchor = task.dueOverrideDay?.let {
                    LocalDate.ofEpochDay(it).atStartOfDay(zone).toInstant().toEpochMilli()
                } ?: index.times[task.id]?.let { it + task.frequency * 3_600_000L }
                ?: LocalDate.ofEpochDay(due).atStartOfDay(zone).toInstant().toEpochMilli()
                val interval = task.frequency * 3_600_000L
                // Skip the day when no hourly occurrence falls inside it.
                val steps = if (anchor >= start) 0L else (start - anchor + interval - 1) / interval
                // Ceiling division: an anchor 5 h before midnight with an 8 h interval gives steps
                // 1 and a first occurrence at 03:00, inside the day.
                val firstOnOrAfterStart = anchor + steps * interval
                if (firstOnOrAfterStart >= end) return@mapNotNull null
                due = day
            } else {
                if (!task.isOneTime) {
                    // Repeating tasks step forward with nextDueDay until they reach or pass the
                    // requested day. A one-time task only shows on its own due day.
                    while (due < day) due = nextDueDay(task, due)
                }
                if (due != day) return@mapNotNull null
            }
        }
        ScheduledTask(task, due, available)
    }.sortedWith(compareBy<ScheduledTask> { it.dueDay }.thenBy { it.task.title })
}

/** Pager page of the Monday-to-Sunday week holding epoch day [day]; page 1,000,000 is the week of 1970-01-01. */
fun scheduleWeekPage(day: Long): Int = (Math.floorDiv(day + 3, 7L) + 1_000_000L).toInt()

/** Epoch day of the Monday that starts pager page [page]; the inverse of scheduleWeekPage. */
fun scheduleWeekMonday(page: Int): Long = (page - 1_000_000L) * 7L - 3L
