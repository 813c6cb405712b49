/*
 * Orders rooms by a per-room score built from tasks, then by display title, then by id. Scores are
 * computed once before sorting: AVAILABLE counts tasks passing isDueOnDay, and CONDITION keeps the
 * highest status priority among a room's tasks. TITLE skips scoring and sorts by title alone.
 */
package com.zaldero.app.domain

import java.text.Collator
import java.util.Locale

fun sortRooms(
    rooms: List<TidyRoom>,
    tasks: List<Task>,
    history: List<Win>,
    today: Long,
    sort: RoomSort,
    descending: Boolean,
    locale: Locale,
    names: Map<String, String>,
    nowMillis: Long = System.currentTimeMillis(),
): List<TidyRoom> {
    // Keyed by Task.room but read by TidyRoom.id, so the two must match.
    val scores = HashMap<String, Int>()
    if (sort != RoomSort.TITLE) {
        val latest = latestCompletionDays(history)
        for (task in tasks) {
            when (sort) {
                RoomSort.AVAILABLE -> {
                    if (isDueOnDay(task, latest, today, nowMillis)) {
                        scores[task.room] = (scores[task.room] ?: 0) + 1
                    }
                }

                RoomSort.CONDITION -> {
                    scores[task.room] = maxOf(
                        scores[task.room] ?: -1,
                        conditionFromIndex(task, latest, today, nowMillis).status.priority,
                    )
                }

                RoomSort.TITLE -> Unit
            }
        }
    }
    // PRIMARY strength compares base letters only, so case differences tie here.
    val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
    val direction = if (descending) -1 else 1
    // A room with no tasks scores -1 under CONDITION and 0 under AVAILABLE. The descending flag
    // flips only the metric.
    return rooms.sortedWith { a, b ->
        val metricCompare = if (sort == RoomSort.TITLE) {
            0
        } else {
            (scores[a.id] ?: if (sort == RoomSort.CONDITION) -1 else 0)
                .compareTo(scores[b.id] ?: if (sort == RoomSort.CONDITION) -1 else 0) * direction
        }
        when {
            metricCompare != 0 -> metricCompare
            else -> {
                val titleA = names[a.id] ?: a.name
                val titleB = names[b.id] ?: b.name
                val primaryTitle = collator.compare(titleA, titleB)
                if (primaryTitle != 0) {
                    // Under CONDITION or AVAILABLE, tied rooms stay in ascending title order.
                    primaryTitle * if (sort == RoomSort.TITLE) direction else 1
                } else {
                    // Titles equal to the collator fall back to id order, keeping results
                    // deterministic.
                    a.id.compareTo(b.id)
                }
            }
        }
    }
}
