package com.zaldero.app.domain

/**
 * A timed cleaning session over [tasks]; [index] is the current task and [finished] counts the
 * completed ones. While running, the timer ends at the deadline, read from the elapsed clock when
 * the boot count still matches and from the wall clock otherwise. While paused, [remainingMs] holds
 * the time left; [workedMs] adds up earlier runs of the current task.
 */
data class Session(
    val tasks: List<Task>,
    val index: Int = 0,
    val finished: Int = 0,
    val paused: Boolean = true,
    val remainingMs: Long = tasks.firstOrNull()?.let { it.minutes * 60_000L } ?: 0L,
    val deadlineEpochMs: Long = 0L,
    val deadlineElapsedMs: Long = 0L,
    val bootCount: Int = 0,
    val workedMs: Long = 0L,
    val startedEpochMs: Long = 0L,
    val startedElapsedMs: Long = 0L,
) {
    /** Null once every task has been passed. */
    val current: Task? get() = tasks.getOrNull(index)

    /** Time left on the timer, never below 0 nor above the time left when it was started. */
    fun remaining(now: ClockReading): Long = if (paused) remainingMs else {
        val left = if (now.bootCount == bootCount) deadlineElapsedMs - now.elapsedMs else deadlineEpochMs - now.epochMs
        left.coerceIn(0L, remainingMs)
    }

    /** Time worked on the current task; a run counts up to its deadline only. */
    fun elapsed(now: ClockReading): Long = workedMs + if (paused) 0L else {
        val run = if (now.bootCount == bootCount) now.elapsedMs - startedElapsedMs else now.epochMs - startedEpochMs
        run.coerceIn(0L, remainingMs)
    }

    /** Runs the timer for the time left; a timer that has run out starts over with the task's minutes. */
    fun start(now: ClockReading): Session {
        val task = current ?: return this
        val left = remaining(now).takeIf { it > 0L } ?: (task.minutes * 60_000L)
        return copy(
            paused = false,
            remainingMs = left,
            deadlineEpochMs = now.epochMs + left,
            deadlineElapsedMs = now.elapsedMs + left,
            bootCount = now.bootCount,
            workedMs = elapsed(now),
            startedEpochMs = now.epochMs,
            startedElapsedMs = now.elapsedMs,
        )
    }

    fun pause(now: ClockReading): Session =
        if (paused) this else copy(paused = true, remainingMs = remaining(now), workedMs = elapsed(now))

    /** Moves to the next task with a fresh, paused timer; [completed] counts the current one as finished. */
    fun advance(completed: Boolean): Session {
        if (current == null) return this
        val next = index + 1
        return Session(
            tasks = tasks,
            index = next,
            finished = finished + if (completed) 1 else 0,
            remainingMs = tasks.getOrNull(next)?.let { it.minutes * 60_000L } ?: 0L,
        )
    }
}
