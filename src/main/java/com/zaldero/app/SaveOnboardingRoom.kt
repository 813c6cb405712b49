/*
 * Passes saved the string returned by addRoom when replaying, else by onboardingRoom.
 */
package com.zaldero.app

internal suspend fun TidyViewModel.saveOnboardingRoom(
    icon: String,
    replay: Boolean,
    saved: (String) -> Unit,
) {
    val room = if (replay) repository.addRoom(icon) else repository.onboardingRoom(icon)
    saved(room)
}
