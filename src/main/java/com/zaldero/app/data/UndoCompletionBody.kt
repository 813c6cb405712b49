/*
 * Undoes one recorded completion inside the caller's transaction. It refuses when the active
 * object changed, the win row no longer matches the receipt, or taskAfterUndo returns null.
 * Otherwise it deletes the win and restores the task.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.CompletionUndo
import com.zaldero.app.domain.taskAfterUndo

internal suspend fun TidyRepository.undoCompletionBody(receipt: CompletionUndo): Boolean {
    if (receipt.objectId != activeObjectId()) return false
    val wins = dao.wins()
    if (wins.none { it.id == receipt.rowId && it.model() == receipt.win }) return false
    // The domain rule decides which task state the undo restores, or refuses it.
    val restoredTask = taskAfterUndo(
        receipt,
        dao.tasks().map { it.model() },
        wins.map { it.model() },
    ) ?: return false
    check(dao.deleteCompletion(receipt.rowId, receipt.win.taskId, receipt.win.at) == 1)
    check(dao.updateTask(restoredTask.entity()) == 1)
    return true
}
