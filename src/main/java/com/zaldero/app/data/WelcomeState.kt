/*
 * A saved flag wins; otherwise any onboarding progress or non-blank display name counts as already
 * seen.
 */
package com.zaldero.app.data

internal fun restoredWelcomeSeen(
    saved: Boolean?,
    onboardingDone: Boolean,
    onboardingStep: Int,
    displayName: String?,
): Boolean {
    if (saved != null) return saved
    return onboardingDone || onboardingStep > 0 || !displayName.isNullOrBlank()
}
