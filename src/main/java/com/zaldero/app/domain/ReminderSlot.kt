/*
 * Two reminder slots, each carrying a fixed integer request code.
 */
package com.zaldero.app.domain

enum class ReminderSlot(val requestCode: Int) {
    MORNING(2),
    EVENING(1),
}
