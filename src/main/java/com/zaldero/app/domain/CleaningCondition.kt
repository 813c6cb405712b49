/*
 * Works out how urgent each cleaning task is and how dirty it has likely become, from the task's
 * settings and its latest completions. cleaningCondition, cleaningSummary and prioritizeTasks
 * build a CompletionIndex from the win history; the last two build it once and reuse it for every
 * task, with the default current time. conditionFromIndex checks these cases in order: a due
 * override, a task never completed, a completed one-time task, an hourly repeat, and a day-based
 * repeat through nextDueDay.
 */
package com.zaldero.app.domain

import kotlin.math.ceil

fun cleaningCondition(
    task: Task,
    history: List<Win>,
    today: Long,
    nowMillis: Long = System.currentTimeMillis()
): TaskCondition {
    return conditionFromIndex(task, latestCompletionDays(history), today, nowMillis)
}

fun conditionFromIndex(
    task: Task,
    latest: CompletionIndex,
    today: Long,
    nowMillis: Long = System.currentTimeMillis()
): TaskCondition {
    // A null lastDay means the index holds no completion for this task.
    val lastDay = latest.days[task.id]

    // An explicit due day takes precedence over the completion history.
    task.dueOverrideDay?.let { dueDay ->
        // The override no longer applies once a one-time task has been completed.
        if (!task.isOneTime || lastDay == null) {
            // overdueDays is clamped at 0, so CAN_WAIT and DUE report 0.
            val status = when {
                today < dueDay -> CleaningStatus.CAN_WAIT
                today == dueDay -> CleaningStatus.DUE
                else -> CleaningStatus.OVERDUE
            }
            return TaskCondition(
                status = status,
                dirtFraction = task.initialDirt?.let { it / 100f },
                dueDay = dueDay,
                overdueDays = (today - dueDay).coerceAtLeast(0)
            )
        }
    }

    // A task never completed follows its scheduledDay the same way as an override; with no
    // schedule it is NEW.
    if (lastDay == null) {
        val dirt = task.initialDirt?.let { it / 100f }
        val scheduled = task.scheduledDay
        if (scheduled != null) {
            val status = when {
                today < scheduled -> CleaningStatus.CAN_WAIT
                today == scheduled -> CleaningStatus.DUE
                else -> CleaningStatus.OVERDUE
            }
            return TaskCondition(
                status = status,
                dirtFraction = dirt,
                dueDay = scheduled,
                overdueDays = (today - scheduled).coerceAtLeast(0)
            )
        }
        return TaskCondition(CleaningStatus.NEW, dirtFraction = dirt, dueDay = null)
    }

    // The override was skipped for a completed one-time task, so it counts as clean with zero
    // dirt.
    if (task.isOneTime) {
        return TaskCondition(CleaningStatus.CAN_WAIT, dirtFraction = 0f, dueDay = null)
    }

    if (task.repeatUnit == "hours") {
        // times must have an entry whenever days does, because getValue throws otherwise. For
        // example, with frequency 8 the interval is 28,800,000 ms, and SOON applies once 2 hours
        // or less remain.
        val lastMillis = latest.times.getValue(task.id)
        val intervalMillis = task.frequency.toLong() * 3_600_000L
        val dueMillis = lastMillis + intervalMillis
        val remainingMillis = dueMillis - nowMillis
        val status = when {
            remainingMillis < 0L -> CleaningStatus.OVERDUE
            remainingMillis == 0L -> CleaningStatus.DUE
            // Warn only when at most a quarter of the target period remains.
            remainingMillis <= intervalMillis / 4 && nowMillis > lastMillis -> CleaningStatus.SOON
            else -> CleaningStatus.CAN_WAIT
        }
        // Dirt is the elapsed share of the interval, scaled by initialDirt as a percent (default
        // full) and clamped to 0..1. For example, 4 of 8 hours with initialDirt 50 gives 0.25.
        return TaskCondition(
            status = status,
            dirtFraction = (
                ((nowMillis - lastMillis).coerceAtLeast(0L).toDouble() / intervalMillis.toDouble()) *
                    (task.initialDirt?.let { it / 100.0 } ?: 1.0)
            )
                .coerceIn(0.0, 1.0)
                .toFloat(),
            dueDay = dayAt(dueMillis),
            overdueDays = ((nowMillis - dueMillis) / 86_400_000L).coerceAtLeast(0L),
            dueAt = dueMillis
        )
    }

    // For example, lastDay 10 and dueDay 17 give span 7 and window ceil(1.75) = 2. Day 15 is SOON
    // with dirt 5/7, day 17 is DUE, and day 18 is OVERDUE by 1.
    val age = (today - lastDay).coerceAtLeast(0)
    val dueDay = nextDueDay(task, lastDay)
    // span is at least 1, which keeps the dirt division defined when dueDay equals lastDay.
    val span = (dueDay - lastDay).coerceAtLeast(1)
    val remaining = dueDay - today
    val warningWindow = ceil(span / 4.0).toLong().coerceAtLeast(1)
    val status = when {
        remaining < 0 -> CleaningStatus.OVERDUE
        remaining == 0L -> CleaningStatus.DUE
        // Same day completion is fresh even for daily or multi-day tasks.
        age > 0 && remaining <= warningWindow -> CleaningStatus.SOON
        else -> CleaningStatus.CAN_WAIT
    }
    return TaskCondition(
        status = status,
        dirtFraction = (age.toDouble() / span.toDouble() * (task.initialDirt?.let { it / 100.0 } ?: 1.0))
            .coerceIn(0.0, 1.0)
            .toFloat(),
        dueDay = dueDay,
        overdueDays = (today - dueDay).coerceAtLeast(0)
    )
}

fun cleaningSummary(
    tasks: List<Task>,
    history: List<Win>,
    today: Long
): CleaningSummary {
    val latest = latestCompletionDays(history)
    return CleaningSummary(tasks.map { conditionFromIndex(it, latest, today) })
}

fun prioritizeTasks(
    tasks: List<Task>,
    history: List<Win>,
    today: Long
): List<Task> {
    val latest = latestCompletionDays(history)
    // If ids repeat, the last task with that id sets the condition.
    val conditions = tasks.associateBy(
        keySelector = { it.id },
        valueTransform = { conditionFromIndex(it, latest, today) }
    )
    // Sorts by status priority, highest first, then by more overdue days; stable sorting keeps
    // input order for full ties.
    return tasks.sortedWith(
        compareByDescending<Task> { conditions.getValue(it.id).status.priority }
            .thenByDescending { conditions.getValue(it.id).overdueDays }
    )
}
