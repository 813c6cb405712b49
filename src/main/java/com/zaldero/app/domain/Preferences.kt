/*
 * Bundles the user's settings into one immutable value whose properties are all read-only, each
 * with a default used whenever a caller leaves it out.
 */
package com.zaldero.app.domain

/**
 * Reminder times are split into hour and minute, defaulting to 20:00 and 08:00 for morning ones;
 * challengeChecks is a set, so repeats count once.
 */
data class Preferences(
    val budget: Int = 10,
    val energy: Int = 2,
    val reminders: Boolean = false,
    val reminderHour: Int = 20,
    val reminderMinute: Int = 0,
    val theme: String = "system",
    val tutorialSeen: Boolean = false,
    val showMascot: Boolean = true,
    val mascotAnimations: Boolean = true,
    val onlyAvailableTasks: Boolean = false,
    val secureScreen: Boolean = false,
    val displayName: String = "",    // empty when not set
    val photoPath: String = "",     // empty when no photo is chosen
    val onboardingDone: Boolean = false,
    val onboardingStep: Int = 0,
    val onboardingRoomId: String = "",
    val welcomeSeen: Boolean = false,
    val morningReminders: Boolean = false,
    val morningHour: Int = 8,
    val morningMinute: Int = 0,
    val challengeChecks: Set<String> = emptySet(),
    val vacation: Vacation? = null,        // null when no vacation is active
)
