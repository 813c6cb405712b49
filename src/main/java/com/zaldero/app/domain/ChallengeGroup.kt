package com.zaldero.app.domain

/** A challenge group and the keys of its tasks. */
data class ChallengeGroup(val id: String, val taskKeys: List<String>) {
    /** Checklist item ids, as in CleaningChallenge.itemIds. */
    val itemIds: List<String> get() = taskKeys.map { "$id:$it" }
}
