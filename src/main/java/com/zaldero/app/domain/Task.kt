/*
 * Holds one task's scheduling and display data and checks every field in its init block. Each
 * require throws IllegalArgumentException on failure, so a bad value fails both direct
 * construction and any copy(). Both copy() and the constructor run the same init block.
 */
package com.zaldero.app.domain

import java.time.LocalDate

data class Task(
    val id: String,
    val room: String,
    val title: String,
    val minutes: Int, // 1..60
    val effort: Int, // 1..3
    val frequency: Int, // 1..365
    val custom: Boolean = false,
    val afterTaskId: String? = null,
    val delayDays: Int = 0,
    val scheduledDay: Long? = null, // Optional anchor day (LocalDate.toEpochDay())
    val repeatUnit: String = "days",
    val initialDirt: Int? = null,
    val createdAt: Long? = null,
    val dueOverrideDay: Long? = null, // Due date override (LocalDate.toEpochDay()).
    val notes: String = "",
) {
    init {
        require(id.isNotBlank())
        require(validRoomId(room))
        require(title.isNotBlank() && title.length <= 90)
        require(minutes in 1..60 && effort in 1..3 && frequency in 1..365)
        // A follow-up link may not be blank or point back at the task itself.
        require(afterTaskId == null || (afterTaskId.isNotBlank() && afterTaskId != id))
        // A delay only makes sense after another task; for example, delayDays 3 with afterTaskId
        // null fails.
        require(delayDays in 0..365 && (afterTaskId != null || delayDays == 0))
        // Epoch days before zero are rejected, and the upper limit is the epoch day computed here;
        // the same range applies to dueOverrideDay below.
        require(
            scheduledDay == null ||
                scheduledDay >= 0L &&
                scheduledDay <= LocalDate.of(2100, 12, 31).toEpochDay(),
        )
        // "once" is accepted outside repeatUnits and marks the task as one-time through isOneTime.
        require(repeatUnit in repeatUnits || repeatUnit == "once")
        require(initialDirt == null || initialDirt in 0..100)
        require(createdAt == null || createdAt >= 0L)
        require(
            dueOverrideDay == null ||
                dueOverrideDay >= 0L &&
                dueOverrideDay <= LocalDate.of(2100, 12, 31).toEpochDay(),
        )
        require(validTaskNotes(notes))
    }

    val isOneTime: Boolean get() = repeatUnit == "once"
}
