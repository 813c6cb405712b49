/*
 * Builds the home screen's summary from rooms, tasks and completion history, plus history and
 * statistics helpers. homeOverview keeps only completions and tasks of the listed rooms, then
 * counts each room's active and due tasks and keeps its highest-priority cleaning status.
 * homeStatistics and filteredHomeHistory both start from homeHistory's list.
 */
package com.zaldero.app.domain

data class HomeOverview(
    val activeTaskIds: Set<String>,
    val rooms: Map<String, HomeRoomState>,
    val history: List<Win>,
)

fun homeOverview(
    rooms: List<TidyRoom>,
    tasks: List<Task>,
    history: List<Win>,
    today: Long,
    nowMillis: Long = System.currentTimeMillis(),
): HomeOverview {
    val roomIds = rooms.map(TidyRoom::id).toSet()
    val scopedCompletions = history.filter { it.room in roomIds }
    val scopedHistory = homeHistory(scopedCompletions, today)
    val latest = latestCompletionDays(scopedCompletions)
    val activeTaskIds = mutableSetOf<String>()
    /**
     * Every listed room starts with an empty state, so rooms without active tasks still appear in
     * the result.
     */
    val roomStates = rooms.associate { it.id to HomeRoomState() }.toMutableMap()

    tasks.filter { it.room in roomIds }.forEach { task ->
        val isDue = isDueOnDay(task, latest, today, nowMillis)
        // A completed task that is not due is left out; a task never completed always counts as
        // active.
        if (task.id in latest.days && !isDue) return@forEach
        activeTaskIds += task.id
        val current = roomStates.getValue(task.room)
        val status = conditionFromIndex(task, latest, today, nowMillis).status
        roomStates[task.room] = HomeRoomState(
            tasks = current.tasks + 1,
            available = current.available + if (isDue) 1 else 0,
            condition = if (current.condition == null || status.priority > current.condition.priority) {
                status
            } else {
                current.condition
            },
        )
    }

    return HomeOverview(activeTaskIds, roomStates, scopedHistory)
}

/**
 * Drops completions after today and repeats with the same task and timestamp, then orders newest
 * first, with task id breaking ties.
 */
fun homeHistory(history: List<Win>, today: Long): List<Win> =
    history
        .filter { it.day <= today }
        .distinctBy { it.taskId to it.at }
        .sortedWith(
            compareByDescending(Win::at)
                .thenBy(Win::taskId),
        )

fun homeStatistics(
    history: List<Win>,
    today: Long,
    period: StatsPeriod,
): CleaningStatistics {
    val scopedHistory = homeHistory(history, today)
    return statisticsFromCompletions(scopedHistory, today, period)
}

fun filteredHomeHistory(
    history: List<Win>,
    today: Long,
    period: StatsPeriod,
    roomId: String? = null,
): List<Win> {
    // For days = 7 and today = 100 the bound is 94, so days 94..100 give seven days inclusive;
    // null days sets no lower bound.
    val minimumDay = period.days?.let { days ->
        today - days + 1L
    }
    return homeHistory(history, today).filter { completion ->
        (minimumDay == null || completion.day >= minimumDay) &&
            (roomId == null || completion.room == roomId)
    }
}
