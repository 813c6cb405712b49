/*
 * Lists the settings sections. Reminders, appearance and language sit under personalization at
 * depth 2, and every other section is top-level at depth 1.
 */
package com.zaldero.app.ui

enum class SettingsSection {
    PERSONALIZATION,
    CLEANING,
    REMINDERS,
    PRIVACY,
    HELP,
    APPEARANCE,
    LANGUAGE,
    CHALLENGES,
    ACHIEVEMENTS,
    VACATION;

    val parent: SettingsSection? get() = when (this) { PERSONALIZATION, CLEANING, PRIVACY, HELP, CHALLENGES, ACHIEVEMENTS, VACATION -> null; REMINDERS, APPEARANCE, LANGUAGE -> PERSONALIZATION }
    val depth: Int get() = if (parent == null) 1 else 2
}
