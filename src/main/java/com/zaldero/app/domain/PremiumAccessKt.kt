@file:JvmName("PremiumAccessKt")

package com.zaldero.app.domain

/** Maximum number of task slots without full access. */
const val FREE_TASK_LIMIT = 30

/** Counts the tasks that take a slot; one-time tasks that were already completed don't. */
fun taskSlotsUsed(tasks: List<Task>, history: List<Win>): Int {
    // Repeated wins for one task collapse into a single set entry.
    val finished = history.mapTo(HashSet()) { it.taskId }
    return tasks.count { !(it.isOneTime && it.id in finished) }
}
