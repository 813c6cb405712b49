/*
 * Checks task notes (at most 2000 characters, no control characters except newline, carriage
 * return and tab) and copies edited form fields onto an existing task.
 */
package com.zaldero.app.domain

fun validTaskNotes(value: String): Boolean = value.length <= 2000 && value.all { character ->
    !character.isISOControl() || character in "\n\r\t"
}

fun applyTaskForm(base: Task, form: TaskFormData, rooms: List<TidyRoom>): Task {
    require(rooms.any { it.id == form.roomId })
    val title = form.title.trim()
    require(title.all { !it.isISOControl() })
    // A repeat unit of "once" forces frequency 1; title and notes are stored trimmed.
    return base.copy(
        room = form.roomId,
        title = title,
        frequency = if (form.repeatUnit == "once") 1 else form.frequency,
        repeatUnit = form.repeatUnit,
        scheduledDay = form.scheduledDay,
        initialDirt = form.initialDirt,
        notes = form.notes.trim(),
    )
}
