package com.zaldero.app.domain

/**
 * taskAfterUndo checks this against current tasks and history before giving back taskBefore.
 */
data class CompletionUndo(val taskBefore: Task, val win: Win, val rowId: Long, val objectId: String)
