/*
 * Saves a non-blank display name, sets onboarding step 1, then calls saved.
 */
package com.zaldero.app

internal suspend fun TidyViewModel.saveOnboardingProfile(
    name: String,
    saved: () -> Unit,
) {
    require(name.isNotBlank())
    repository.setDisplayName(name)
    repository.onboardingStep(1)
    saved()
}
