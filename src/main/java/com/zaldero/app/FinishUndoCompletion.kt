/*
 * Undoes a completion via the repository and reports the outcome.
 */
package com.zaldero.app

import com.zaldero.app.domain.CompletionUndo

internal suspend fun TidyViewModel.finishUndoCompletion(receipt: CompletionUndo) {
    val undone = repository.undoCompletion(receipt)
    // Dismissed even when the undo failed.
    dismissCompletionUndo(receipt)
    mutableMessages.emit(
        if (undone) R.string.completion_undone else R.string.completion_undo_unavailable,
    )
}
