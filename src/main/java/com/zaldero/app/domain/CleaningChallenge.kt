/*
 * Describes a challenge as named groups of task keys, flattened into group-qualified item ids.
 */
package com.zaldero.app.domain

data class CleaningChallenge(val id: String, val groups: List<ChallengeGroup>, val season: ChallengeSeason? = null) {
    val itemIds: List<String> get() = groups.flatMap { group -> group.taskKeys.map { "${group.id}:$it" } }
}
