/*
 * Defines the room catalogue and the checks run on room, task, object and history data. roomIcons
 * lists the same sixteen icon keys that presetRoom turns into a room with its display name, and
 * starterRooms and legacyRooms are fixed room lists. The validate functions throw
 * IllegalArgumentException through require when ids repeat or references point nowhere.
 * validateRoomReferences also passes the tasks on to validateTaskLinks.
 */
package com.zaldero.app.domain

val roomIcons = listOf(
    "room", "kitchen", "bathroom",
    "bedroom", "living", "dining",
    "house", "whole_house", "entry",
    "garage", "wardrobe", "nursery",
    "pets", "office", "laundry", "garden",
)

/**
 * An icon outside the sixteen keys above throws IllegalArgumentException instead of producing a
 * room.
 */
fun presetRoom(id: String, icon: String) = TidyRoom(
    id = id,
    name = when (icon) {
        "room" -> "Room"; "kitchen" -> "Kitchen"; "bathroom" -> "Bathroom"
        "bedroom" -> "Bedroom"; "living" -> "Living room"; "dining" -> "Dining room"
        "house" -> "House"; "whole_house" -> "Whole home"; "entry" -> "Entrance"
        "garage" -> "Garage"; "wardrobe" -> "Wardrobe"; "nursery" -> "Children’s room"
        "pets" -> "Pets"; "office" -> "Office"; "laundry" -> "Laundry room"; "garden" -> "Garden"
        else -> throw IllegalArgumentException("Unknown room type")
    },
    icon = icon,
    false,
)

val starterRooms = listOf(
    TidyRoom("bedroom", "Room", "room"), TidyRoom("kitchen", "Kitchen", "kitchen"), TidyRoom("bathroom", "Bathroom", "bathroom"))

val legacyRooms = starterRooms + TidyRoom("living", "Living room", "living")

/**
 * matches needs the whole string to fit, so an id with 81 characters, a space or a dot is
 * rejected.
 */
fun validRoomId(value: String) = Regex("[a-zA-Z0-9_-]{1,80}").matches(value)

/**
 * Returns the trimmed text, so "  Attic " becomes "Attic". Blank input, more than 40 characters
 * after trimming, or a control character such as a tab throws.
 */
fun normalizeRoomName(value: String) = value.trim().also {
    require(it.isNotEmpty() && it.length <= 40 && it.none(Char::isISOControl))
}

fun validateRoomReferences(rooms: List<TidyRoom>, tasks: List<Task>, history: List<Win>) {
    val ids = rooms.map(TidyRoom::id).toSet()
    require(ids.size == rooms.size)
    require(tasks.map(Task::id).distinct().size == tasks.size)
    // History entries count too, so a room still named by a past Win cannot be removed from rooms
    // without failing here.
    require(tasks.all { it.room in ids } && history.all { it.room in ids })
    validateTaskLinks(tasks)
}

fun validateObjects(objects: List<HomeObject>, rooms: List<TidyRoom>, tasks: List<Task> = emptyList()) {
    require(objects.map(HomeObject::id).distinct().size == objects.size)
    // Exactly one object is selected whenever any exist.
    require(objects.count(HomeObject::selected) == if (objects.isEmpty()) 0 else 1)
    require(rooms.all { room -> objects.any { it.id == room.objectId } })
    val objectByRoomId = rooms.associate { it.id to it.objectId }
    val tasksById = tasks.associateBy { it.id }
    // A task and the task it follows must belong to the same object.
    require(tasks.all { task ->
        val afterId = task.afterTaskId ?: return@all true
        // If a task's prerequisite id is not among tasks, its object id is compared with null and
        // fails, unless the task's own room is also unknown.
        objectByRoomId[task.room] == tasksById[afterId]?.let { objectByRoomId[it.room] }
    })
}
