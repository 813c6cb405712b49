package com.zaldero.app.domain

/** Season of a challenge, by its starting month. */
enum class ChallengeSeason(val startMonth: Int) {
    /**
     * Months run 1 to 12, so WINTER starts in December.
     */
    SPRING(3), SUMMER(6), AUTUMN(9), WINTER(12),
}
