/*
 * Orders any list of schedule items by one chosen field, reading each item's values through the
 * key function. Titles and rooms are compared with a locale collator, and dates are compared with
 * nulls kept last. Ties fall back to title and then id, so equal items keep a fixed order.
 */
package com.zaldero.app.domain

import java.text.Collator
import java.util.Locale

fun <T> sortSchedule(
    items: List<T>,
    sort: ScheduleSort,
    descending: Boolean,
    locale: Locale,
    key: (T) -> ScheduleSortKey,
): List<T> {
    // Primary strength usually makes comparisons ignore case and accents, so "cafe" and "Café"
    // tie.
    val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
    // Missing dates always sort last, regardless of direction.
    fun Long?.compareDays(other: Long?): Int = when {
        this == null && other == null -> 0
        this == null -> 1
        other == null -> -1
        else -> (if (descending) -1 else 1) * compareValues(this, other)
    }
    return items.sortedWith(Comparator { left, right ->
        val l = key(left); val r = key(right)
        val dir = if (descending) -1 else 1
        val primary = when (sort) {
            ScheduleSort.TITLE -> collator.compare(l.title, r.title) * dir
            ScheduleSort.ROOM -> collator.compare(l.room, r.room) * dir
            ScheduleSort.CREATED -> l.createdAt.compareDays(r.createdAt)
            ScheduleSort.DUE -> l.dueDay.compareDays(r.dueDay)
        }
        // The id tie-break is always ascending, even when descending is set.
        if (primary != 0) primary else collator.compare(l.title, r.title).times(dir).let { if (it == 0) l.id.compareTo(r.id) else it }
    })
}
