package com.zaldero.app.domain

/**
 * Reaching a target exactly counts, so 1,000 completions unlock all five.
 */
val achievementTargets = listOf(50, 100, 250, 500, 1_000)

/** Progress counts the entries of [homeHistory] for [today]. */
fun achievementProgress(history: List<Win>, today: Long) =
    AchievementProgress(homeHistory(history, today).size)
