/*
 * Defines the built-in cleaning challenges and manages a flat set of string checklist keys that
 * record which challenge items are ticked for each object. Each key joins an encoded object id,
 * the challenge id, a period token and an item id with slashes. challengePrefix builds the first
 * three parts, and the read, update and reset helpers match keys on that prefix.
 * validateChallengeChecks parses keys back into their parts and rejects any that do not resolve.
 */
package com.zaldero.app.domain

import java.time.LocalDate

/**
 * Validation resolves a key's second part to the first challenge with that id. Item ids are
 * qualified by group, so the same task key in different groups or challenges yields distinct keys.
 */
val cleaningChallenges = listOf(
    CleaningChallenge("declutter", listOf(
        ChallengeGroup("home", listOf("declutter","clothes","shoes","papers","toys","trash")),
    )),
    CleaningChallenge("quick", listOf(
        ChallengeGroup("home", listOf("mirror","vacuum","sink","dust","doormat","shoes")),
    )),
    CleaningChallenge("corners", listOf(
        ChallengeGroup("home", listOf("switches","handles","baseboards","windowsills","frames","cobwebs")),
    )),
    CleaningChallenge("fresh", listOf(
        ChallengeGroup("home", listOf("air_room","towels","cushions","plant_leaves","table","trash")),
    )),
    CleaningChallenge("guests", listOf(
        ChallengeGroup("home", listOf("shoes","table","dishes","toilet","towels","sofa")),
    )),
    CleaningChallenge("reset", listOf(
        ChallengeGroup("home", listOf("dishes","clothes","desk","counter","fold","declutter")),
    )),
    CleaningChallenge("spring", listOf(
        ChallengeGroup("kitchen", listOf("fridge","kitchen_fronts","backsplash","microwave","pantry","sponges")),
        ChallengeGroup("living", listOf("window","curtains","sofa","under_furniture","books","plant_leaves")),
        ChallengeGroup("bedroom", listOf("sheets","mattress","pillows","sort_clothes","bed_frame","nightstand")),
        ChallengeGroup("entry", listOf("doors","handles","doormat","shoes","baseboards","windowsills")),
    ), ChallengeSeason.SPRING),
    CleaningChallenge("summer", listOf(
        ChallengeGroup("kitchen", listOf("food_expiry","fridge","counter","sink","bin_wash","kitchen_towels")),
        ChallengeGroup("living", listOf("air_room","dust","window","plant_leaves","cushions","remote")),
        ChallengeGroup("bedroom", listOf("sheets","clothes","nightstand","bed_frame","vacuum","curtains")),
        ChallengeGroup("entry", listOf("shoes","doormat","doors","sweep","shelves","declutter")),
    ), ChallengeSeason.SUMMER),
    CleaningChallenge("autumn", listOf(
        ChallengeGroup("kitchen", listOf("oven","pantry","food_expiry","kettle","dish_rack","stove")),
        ChallengeGroup("living", listOf("blankets","cushions","curtains","radiators","lamps","books")),
        ChallengeGroup("bedroom", listOf("sheets","pillows","sort_clothes","nightstand","under_furniture","dust")),
        ChallengeGroup("entry", listOf("shoes","doormat","doors","handles","shelves","sweep")),
    ), ChallengeSeason.AUTUMN),
    CleaningChallenge("winter", listOf(
        ChallengeGroup("kitchen", listOf("oven","microwave","fridge","cutlery","dishes","kitchen_towels")),
        ChallengeGroup("living", listOf("sofa","table","chairs","frames","lamps","cushions")),
        ChallengeGroup("bedroom", listOf("sheets","blankets","pillows","seasonal_clothes","clothes","nightstand")),
        ChallengeGroup("entry", listOf("shoes","doormat","handles","doors","declutter","trash")),
    ), ChallengeSeason.WINTER),
)

/** Seasonal challenges are keyed by the season's start year, all others by the local epoch day. */
fun challengePeriod(challenge: CleaningChallenge, date: LocalDate): String = challenge.season
    ?.let { season -> "y" + (if (date.monthValue >= season.startMonth) date.year else date.year - 1) }
    ?: ("d" + date.toEpochDay())
/** Local days remaining in a season challenge period; null for challenges without a season. */
fun challengeDaysLeft(challenge: CleaningChallenge, date: LocalDate): Int? = challenge.season?.let { season ->
    val year = if (date.monthValue >= season.startMonth) date.year else date.year - 1
    // Repeats challengePeriod's year choice: with a start month of 12, a date in February 2025
    // falls in the period starting 1 December 2024.
    val start = LocalDate.of(year, season.startMonth, 1)
    // The period spans three calendar months and ends on the day before the first of the fourth
    // month.
    val end = start.plusMonths(3).minusDays(1)
    // Counts days inclusively: with start month 3, on 10 March the end is 31 May and the result is
    // 83. A date past the end, such as July, yields null.
    if (date.isBefore(start) || date.isAfter(end)) null else (end.toEpochDay() - date.toEpochDay() + 1).toInt()
}
/** Durable checklist key prefix; objectId is Base64-encoded. */
private fun challengePrefix(objectId: String, challenge: CleaningChallenge, date: LocalDate): String {
    // Throws IllegalArgumentException for blank ids or ids over 120 characters, the same bounds
    // validation checks after decoding.
    require(objectId.isNotBlank() && objectId.length <= 120)
    // URL-safe Base64 keeps slashes out of the encoded id, so splitting a key on '/' leaves the
    // object part intact.
    return "${java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(objectId.toByteArray()) }/${challenge.id}/${challengePeriod(challenge, date)}/"
}
/** Only this object’s checks for the selected challenge period. */
fun challengeCheckedItems(checks: Set<String>, objectId: String, challenge: CleaningChallenge, date: LocalDate): Set<String> {
    val prefix = challengePrefix(objectId, challenge, date)
    val valid = challenge.itemIds.toSet()
    // The prefix skips keys for other objects, challenges or periods. Leftover suffixes that are
    // not current item ids of the challenge are dropped.
    return checks.asSequence().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
        .filter(valid::contains).toSet()
}

/** Rejects malformed checklist keys or keys for unknown objects, challenges or items. */
fun validateChallengeChecks(checks: Set<String>, objectIds: Set<String>? = null) {
    // Throws on the first failing key, so a set is accepted only as a whole. Passing objectIds
    // also restricts keys to those objects.
    require(checks.size <= 10_000)
    checks.forEach { check ->
        require(check.length <= 320)
        val parts = check.split('/'); require(parts.size == 4)
        // Decoding throws IllegalArgumentException for characters outside the URL-safe alphabet.
        val objectId = String(java.util.Base64.getUrlDecoder().decode(parts[0]))
        require(objectId.isNotBlank() && objectId.length <= 120 && (objectIds == null || objectId in objectIds))
        // Re-encoding must reproduce the part exactly, so each object has a single accepted
        // spelling that prefix matching can rely on.
        require(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(objectId.toByteArray()) == parts[0])
        val challenge = requireNotNull(cleaningChallenges.firstOrNull { it.id == parts[1] })
        require(parts[3] in challenge.itemIds)
        // Day periods must be non-negative epoch days up to the end of 2100. Seasonal periods must
        // be four-digit years from 1970 to 2100.
        if (challenge.season == null) require(parts[2].matches(Regex("d\\d+")) && parts[2].drop(1).toLong() in 0..LocalDate.of(2100, 12, 31).toEpochDay())
        else require(parts[2].matches(Regex("y\\d{4}")) && parts[2].drop(1).toInt() in 1970..2100)
    }
}
/** Returns a pruned copy of the checks with the given item set or cleared. */
fun updateChallengeCheck(checks: Set<String>, objectId: String, challenge: CleaningChallenge, date: LocalDate, itemId: String, checked: Boolean): Set<String> {
    require(itemId in challenge.itemIds)
    val key = challengePrefix(objectId, challenge, date) + itemId
    // Pruning covers every object and challenge. Day keys older than 14 days are dropped, and so
    // are seasonal keys more than two years behind the date's year: on a 2025 date, y2022 goes and
    // y2023 stays.
    val pruned = checks.filterTo(mutableSetOf()) { entry ->
        val period = entry.split('/').getOrNull(2).orEmpty()
        when {
            // Unparseable numbers become -1, so such keys are pruned rather than thrown on.
            period.startsWith("d") -> (period.drop(1).toLongOrNull() ?: -1L) >= date.toEpochDay() - 14
            period.startsWith("y") -> (period.drop(1).toIntOrNull() ?: -1) >= date.year - 2
            else -> false
        }
    }
    if (checked) pruned += key else pruned -= key
    // A malformed key that survives pruning makes the whole update throw instead of returning it.
    validateChallengeChecks(pruned)
    return pruned
}
/**
 * Clears only this object's keys for the challenge's current period and leaves earlier periods and
 * other objects untouched.
 */
fun resetChallengeChecks(checks: Set<String>, objectId: String, challenge: CleaningChallenge, date: LocalDate): Set<String> {
    val prefix = challengePrefix(objectId, challenge, date)
    return checks.filterTo(mutableSetOf()) { !it.startsWith(prefix) }
}
