/*
 * Counts today's completions against tasks still due today, with the completed share of their sum.
 */
package com.zaldero.app.domain

data class DailyProgress(val completed: Int, val available: Int) {
    val total = completed + available
    /**
     * With nothing completed or available, total is 0 and fraction is 0 rather than dividing by
     * zero.
     */
    val fraction = if (total == 0) 0f else completed.toFloat() / total
}

/** Counts today's completions and the tasks due today. */
fun dailyProgress(tasks: List<Task>, wins: List<Win>, today: Long): DailyProgress {
    val completionDays = latestCompletionDays(wins)
    return DailyProgress(
        completed = wins.count { it.day == today },
        available = tasks.count { isDueOnDay(it, completionDays, today) },
    )
}
