package com.zaldero.app.domain

import java.time.LocalDate

/** The units a custom schedule can repeat in. */
val repeatUnits = listOf("hours", "days", "weeks", "months", "years")

/**
 * Epoch day of the next due day after [lastDay], per the task's repeat
 * rule: [Task.frequency] steps of [Task.repeatUnit]. "hours" rounds up to
 * whole days.
 */
fun nextDueDay(task: Task, lastDay: Long): Long {
    require(!task.isOneTime) { "One-time tasks have no next due date" }
    val last = LocalDate.ofEpochDay(lastDay)
    val n = task.frequency.toLong()
    // Hours round up: 1–24 give one day, 25 give two. Month and year steps clamp to the last valid
    // day, so a 31st plus one month can land earlier.
    return when (task.repeatUnit) {
        "hours" -> last.plusDays((n + 23) / 24)
        "days" -> last.plusDays(n)
        "weeks" -> last.plusWeeks(n)
        "months" -> last.plusMonths(n)
        "years" -> last.plusYears(n)
        else -> error("Unknown repeat unit")
    }.toEpochDay()
}
