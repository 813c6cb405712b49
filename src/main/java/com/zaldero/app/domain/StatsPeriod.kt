package com.zaldero.app.domain

/**
 * Length of a statistics window in days, ending today; null for all time.
 */
enum class StatsPeriod(val days: Int?) {
    WEEK(7),
    MONTH(30),
    ALL(null),
}
