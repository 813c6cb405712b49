package com.zaldero.app.domain

data class PremiumAccess(
    val active: Boolean = false,
    val restrictionsEnabled: Boolean = true,
) {
    /** True when restrictions are disabled or the subscription is active. */
    val fullAccess: Boolean get() = !restrictionsEnabled || active
    /**
     * When restrictions are disabled both flags are false; otherwise exactly one is true.
     */
    val showMembership: Boolean get() = restrictionsEnabled && active
    val showUpsell: Boolean get() = restrictionsEnabled && !active

    fun canStartVacation(): Boolean = fullAccess

    /** With full access any number of objects may be created; otherwise only the first one. */
    fun canCreateObject(existingCount: Int): Boolean = fullAccess || existingCount == 0

    fun canAddTasks(existingCount: Int, additionalCount: Int = 1): Boolean {
        require(existingCount >= 0 && additionalCount >= 0)
        // The Long sum avoids Int overflow; adding zero tasks is always allowed, even past the
        // limit.
        return fullAccess || additionalCount == 0 || existingCount.toLong() + additionalCount <= FREE_TASK_LIMIT
    }
}
