/*
 * Returns the task stored in an undo receipt, or null when undo is refused because the task
 * changed beyond its cleared due override, its win left history, or a later win exists for it or a
 * follower.
 */
package com.zaldero.app.domain

data class CompletionUndo(val taskBefore: Task, val win: Win, val rowId: Long, val objectId: String)

fun taskAfterUndo(receipt: CompletionUndo, tasks: List<Task>, history: List<Win>): Task? {
    val before = receipt.taskBefore
    // The current task must match the pre-completion task with only its due override cleared.
    val expected = before.copy(dueOverrideDay = null)
    if (tasks.firstOrNull { it.id == before.id } != expected || receipt.win !in history) return null
    if (history.any { it.taskId == before.id && it.at > receipt.win.at }) return null
    val lineage = mutableSetOf(before.id)
    var frontier = lineage.toSet()
    /**
     * Collects every task transitively chained after this one through afterTaskId, level by level.
     */
    while (frontier.isNotEmpty()) frontier = tasks.mapNotNullTo(mutableSetOf()) { task -> task.id.takeIf { it !in lineage && task.afterTaskId in frontier } }.also(lineage::addAll)
    lineage.remove(before.id)
    /**
     * Followers block undo even with a win at the same instant as this one.
     */
    return before.takeUnless { history.any { it.taskId in lineage && it.at >= receipt.win.at } }
}
