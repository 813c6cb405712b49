/*
 * Counts how many achievement targets the completed total meets; for example, 120 unlocks two (50
 * and 100).
 */
package com.zaldero.app.domain

data class AchievementProgress(val completed: Int) {
    val unlocked get() = achievementTargets.count(::reached)

    fun reached(target: Int) = completed >= target
}
