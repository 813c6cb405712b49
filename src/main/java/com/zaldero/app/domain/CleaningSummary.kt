/*
 * Combines per-task conditions into status counts, a mean dirt level and the most urgent status.
 */
package com.zaldero.app.domain

/** Aggregate state over a list of task conditions. */
data class CleaningSummary(
    val conditions: List<TaskCondition>
) {
    val total: Int
        get() = conditions.size
    val assessed: Int
        get() = conditions.count { it.dirtFraction != null }
    /**
     * Averages only the tasks that have a dirt value; it is null when none do.
     */
    val dirtFraction: Float?
        get() = conditions.mapNotNull { it.dirtFraction }
            .takeIf { it.isNotEmpty() }
            ?.average()
            ?.toFloat()
    /**
     * Null for an empty list.
     */
    val status: CleaningStatus?
        get() = conditions.maxByOrNull { it.status.priority }?.status

    fun count(status: CleaningStatus): Int = conditions.count { it.status == status }

    val needsAttention: Int
        get() = count(CleaningStatus.DUE) + count(CleaningStatus.OVERDUE)
}
