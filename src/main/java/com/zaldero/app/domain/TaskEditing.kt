/*
 * Builds an edited copy of a task from a partial edit, keeping the current value wherever the edit
 * field is null. Because copy() reruns Task's init checks, out-of-range edits throw.
 */
package com.zaldero.app.domain

fun applyTaskDetailsEdit(task: Task, edit: TaskDetailsEdit): Task {
    // Frequency and repeat unit must be edited together.
    require((edit.frequency == null) == (edit.repeatUnit == null))
    val nextRoom = edit.room ?: task.room
    val nextFrequency = edit.frequency ?: task.frequency
    val nextRepeatUnit = edit.repeatUnit ?: task.repeatUnit
    // A null dueDay keeps the existing override, so this edit cannot clear it.
    val nextDueOverrideDay = edit.dueDay ?: task.dueOverrideDay
    val nextInitialDirt = edit.initialDirt ?: task.initialDirt
    val nextNotes = edit.notes ?: task.notes
    val nextTitle = edit.title ?: task.title

    return task.copy(
        room = nextRoom,
        title = nextTitle,
        frequency = nextFrequency,
        repeatUnit = nextRepeatUnit,
        initialDirt = nextInitialDirt,
        dueOverrideDay = nextDueOverrideDay,
        notes = nextNotes,
    )
}
