package com.zaldero.app.domain

/** Counts today's completions and the tasks due today. */
fun dailyProgress(tasks: List<Task>, wins: List<Win>, today: Long): DailyProgress {
    // Computed once so every task's due check reuses it.
    val completionDays = latestCompletionDays(wins)
    return DailyProgress(
        completed = wins.count { it.day == today },
        available = tasks.count { isDueOnDay(it, completionDays, today) },
    )
}
