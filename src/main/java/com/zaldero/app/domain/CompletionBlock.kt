package com.zaldero.app.domain

/** A completion block of a given kind, optionally tied to a day and a time. */
data class CompletionBlock(
    val kind: CompletionBlockKind,
    val day: Long? = null,
    val at: Long? = null
)
