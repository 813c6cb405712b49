/*
 * Decides which household tasks are currently doable and assembles a short cleaning plan from
 * them. latestCompletionDays folds the win history into a per-task index of the latest day and the
 * latest timestamp. completionBlock reads that index and reports the first reason a task is
 * blocked, and a null result means the task is due. The list helpers build the index once per call
 * and then filter tasks through isDueOnDay. validateTaskLinks separately checks that afterTaskId
 * chains resolve and do not loop.
 */
package com.zaldero.app.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * Ids are distinct, which matters because every lookup in this file is keyed by task id.
 */
val defaultTasks: List<Task> = listOf(
    Task("k1", "kitchen", "Clear the kitchen counter", 3, 1, 1),
    Task("k2", "kitchen", "Wash a few dishes", 5, 2, 1),
    Task("k3", "kitchen", "Wipe the stovetop", 4, 2, 3),
    Task("l1", "living", "Put away things out of place", 4, 1, 1),
    Task("l2", "living", "Fluff cushions & fold blankets", 2, 1, 1),
    Task("l3", "living", "Vacuum the living room", 8, 3, 4),
    Task("b1", "bedroom", "Make your bed", 2, 1, 1),
    Task("b2", "bedroom", "Put clothes back in their place", 5, 2, 2),
    Task("b3", "bedroom", "Change the bed sheets", 10, 3, 7),
    Task("w1", "bathroom", "Wipe the sink & faucet", 3, 1, 2),
    Task("w2", "bathroom", "Give the mirror a quick wipe", 2, 1, 4),
    Task("w3", "bathroom", "Clean the shower", 10, 3, 7),
)

fun normalizeDisplayName(value: String): String {
    val name = value.trim()
    // The length limit applies after trimming, so "  Ann  " passes as "Ann". Too-long input or
    // input with control characters throws IllegalArgumentException.
    require(name.length <= 30 && name.all { !it.isISOControl() })
    return name
}

/**
 * The epoch day depends on the zone: epoch 0 is day 0 in UTC but day -1 in any zone west of UTC.
 */
fun dayAt(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
    Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().toEpochDay()

/**
 * The day and the timestamp each keep their own maximum, so they can come from different wins.
 * Duplicate wins change nothing, and empty history gives empty maps, which means every task counts
 * as never done.
 */
fun latestCompletionDays(history: List<Win>): CompletionIndex {
    val days = HashMap<String, Long>()
    val times = HashMap<String, Long>()
    for (win in history) {
        days[win.taskId] = maxOf(
            days.getOrElse(win.taskId) { Long.MIN_VALUE },
            win.day,
        )
        if (win.at > (times[win.taskId] ?: Long.MIN_VALUE)) {
            times[win.taskId] = win.at
        }
    }
    return CompletionIndex(days, times)
}

fun isDue(
    task: Task,
    history: List<Win>,
    today: Long = LocalDate.now().toEpochDay(),
    nowMillis: Long = System.currentTimeMillis(),
): Boolean = isDueOnDay(task, latestCompletionDays(history), today, nowMillis)

fun isDueOnDay(
    task: Task,
    latest: CompletionIndex,
    today: Long,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean = completionBlock(task, latest, today, nowMillis) == null

fun completionBlock(
    task: Task,
    history: List<Win>,
    today: Long = LocalDate.now().toEpochDay(),
    nowMillis: Long = System.currentTimeMillis(),
): CompletionBlock? = completionBlock(task, latestCompletionDays(history), today, nowMillis)

/**
 * The checks run in a fixed order and the first match wins: already done, override date, original
 * schedule, repeat interval, previous step, step delay.
 */
fun completionBlock(
    task: Task,
    latest: CompletionIndex,
    today: Long,
    nowMillis: Long = System.currentTimeMillis(),
): CompletionBlock? {
    val own = latest.days[task.id]
    if (task.isOneTime && own != null) {
        return CompletionBlock(CompletionBlockKind.ALREADY_DONE)
    }
    val overrideDay = task.dueOverrideDay
    if (overrideDay != null && today < overrideDay) {
        return CompletionBlock(CompletionBlockKind.SCHEDULED, overrideDay)
    }
    // The original schedule only applies while there is no override and no completion yet
    if (overrideDay == null && own == null && task.scheduledDay?.let { today < it } == true) {
        return CompletionBlock(CompletionBlockKind.SCHEDULED, task.scheduledDay)
    }
    // Repeat intervals apply only without an override. Once an override day has passed, the task
    // stays due even after completions.
    if (own != null && task.dueOverrideDay == null) {
        if (task.repeatUnit == "hours") {
            // getValue cannot miss here, because a task gets a times entry whenever it gets a days
            // entry. For example, done at T with frequency 2, the task is blocked until T +
            // 7,200,000 ms.
            val nextAt = latest.times.getValue(task.id) + task.frequency * 3_600_000L
            if (nowMillis < nextAt) return CompletionBlock(CompletionBlockKind.REPEAT, at = nextAt)
        } else {
            val nextDay = nextDueDay(task, own)
            if (today < nextDay) return CompletionBlock(CompletionBlockKind.REPEAT, nextDay)
        }
    }
    val dependency = task.afterTaskId ?: return null
    val previous = latest.days[dependency]
        ?: return CompletionBlock(CompletionBlockKind.PREVIOUS_STEP)
    // If the task's latest completion is at or after its dependency's latest, the previous step
    // must be redone first. For example, a dependency at 100 and the task at 150 leaves the task
    // blocked.
    if (own != null && latest.times.getValue(dependency) <= latest.times.getValue(task.id)) {
        return CompletionBlock(CompletionBlockKind.PREVIOUS_STEP)
    }
    // A previous step done on day 10 with delayDays 2 gives readyDay 12, so on day 11 the result
    // is STEP_DELAY with day 12.
    val readyDay = previous + task.delayDays
    return if (today < readyDay) CompletionBlock(CompletionBlockKind.STEP_DELAY, readyDay) else null
}

/**
 * Each chain is walked from its task while tracking visited ids. A repeated id throws "Circular
 * task steps", and an unknown id throws "Missing previous step".
 */
fun validateTaskLinks(tasks: List<Task>) {
    val tasksById = tasks.associateBy { it.id }
    for (task in tasks) {
        val path = mutableSetOf(task.id)
        var previousId = task.afterTaskId
        while (previousId != null) {
            require(path.add(previousId)) { "Circular task steps" }
            val previous = tasksById[previousId]
                ?: throw IllegalArgumentException("Missing previous step")
            previousId = previous.afterTaskId
        }
    }
}

fun searchTasks(
    tasks: List<Task>,
    rooms: List<TidyRoom>,
    query: String,
    titles: Map<String, String> = emptyMap(),
): List<Task> {
    // All terms must appear as substrings of the title plus the room name, and a titles entry
    // replaces the task's own title. A blank query returns every task.
    val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (terms.isEmpty()) return tasks
    val roomNames = rooms.associate { it.id to it.name }
    return tasks.filter { task ->
        val searchable = "${titles[task.id] ?: task.title} ${roomNames[task.room].orEmpty()}".lowercase()
        terms.all { searchable.contains(it) }
    }
}

fun attentionTasks(tasks: List<Task>, history: List<Win>, today: Long): List<Task> {
    val latest = latestCompletionDays(history)
    return prioritizeTasks(tasks.filter { isDueOnDay(it, latest, today) }, history, today)
}

fun activeTasks(
    tasks: List<Task>,
    history: List<Win>,
    today: Long,
    nowMillis: Long = System.currentTimeMillis(),
): List<Task> {
    val latest = latestCompletionDays(history)
    // Tasks never completed are kept even when blocked, for example when they are scheduled later
    // or waiting on a previous step.
    return tasks.filter { task ->
        task.id !in latest.days || isDueOnDay(task, latest, today, nowMillis)
    }
}

fun tasksForRoom(
    tasks: List<Task>,
    history: List<Win>,
    room: String,
    today: Long,
    onlyAvailable: Boolean,
): List<Task> {
    val roomTasks = tasks.filter { it.room == room }
    // When onlyAvailable is false, the room's tasks are returned whether or not they are due.
    if (!onlyAvailable || roomTasks.isEmpty()) return roomTasks
    val latest = latestCompletionDays(history)
    return roomTasks.filter { isDueOnDay(it, latest, today) }
}

fun makePlan(
    tasks: List<Task>,
    history: List<Win>,
    budget: Int,
    energy: Int,
    today: Long,
    nowMillis: Long = System.currentTimeMillis(),
): List<Task> {
    // Any other budget or energy value throws IllegalArgumentException.
    require(budget in listOf(5, 10, 15))
    require(energy in 1..3)
    val latest = latestCompletionDays(history)
    val dirt = tasks.associate { task ->
        task.id to conditionFromIndex(task, latest, today, nowMillis).dirtFraction
    }
    // Energy 1 accepts dirt up to 0.4 and prefers values near 0.2, while energy 3 accepts any
    // dirt.
    val maxDirt = when (energy) {
        1 -> 0.4f
        2 -> 0.75f
        else -> 1f
    }
    val targetDirt = when (energy) {
        1 -> 0.2f
        2 -> 0.6f
        else -> 1f
    }
    // Tasks with initialDirt are filtered by dirt, and the others by effort ≤ energy. The sort
    // puts dirt-tracked tasks first, then those closest to the target dirt, then the least
    // recently done (never done counts as 0), then shorter tasks, then by id.
    val candidates = tasks
        .filter { task ->
            if (!isDueOnDay(task, latest, today, nowMillis)) return@filter false
            if (task.initialDirt != null) return@filter (dirt[task.id] ?: 0f) <= maxDirt
            task.effort <= energy
        }
        .sortedWith(
            compareBy(
                { if (it.initialDirt != null) 0 else 1 },
                { dirt[it.id]?.let { fraction -> abs(fraction - targetDirt) } ?: 0f },
                { latest.times[it.id] ?: 0L },
                { it.minutes },
                { it.id },
            ),
        )
    // Greedily take tasks in order while they still fit the remaining minutes
    var left = budget
    // A task that does not fit is skipped, but the scan goes on. With a budget of 10 and tasks of
    // 8, 5 and 2 minutes, it takes 8 and 2.
    return candidates.filter { task ->
        if (task.minutes <= left) {
            left -= task.minutes
            true
        } else {
            false
        }
    }
}
