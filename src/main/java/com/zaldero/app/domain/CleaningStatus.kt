package com.zaldero.app.domain

/** Relative state derived from the latest successful attempt for one task. */
enum class CleaningStatus(val priority: Int) {
    /**
     * Priority drives sorting and summaries; NEW ranks above CAN_WAIT only.
     */
    CAN_WAIT(0),
    NEW(1),
    SOON(2),
    DUE(3),
    OVERDUE(4)
}
