/*
 * Holds a reminder's enabled flag and time, rejecting hours outside 0–23 and minutes outside 0–59.
 */
package com.zaldero.app.domain

data class DailyReminder(val enabled: Boolean, val hour: Int, val minute: Int) {
    init { require(hour in 0..23 && minute in 0..59) }
}
