/*
 * Converts tasks and sessions between domain objects and org.json values, so that a whole session
 * can be saved as one string and rebuilt. Session.toJson nests each task through Task.toJson, and
 * sessionFromJson reverses this through taskFromJson, rejecting out-of-range counters and
 * durations.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Session
import com.zaldero.app.domain.Task

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null optionals are written as JSONObject.NULL, so the key stays present and the isNull checks in
 * taskFromJson read it back as null.
 */
fun Task.toJson(): JSONObject = JSONObject()
    .put("id", id).put("room", room).put("title", title)
    .put("minutes", minutes).put("effort", effort).put("frequency", frequency)
    .put("custom", custom).put("afterTaskId", afterTaskId ?: JSONObject.NULL)
    .put("delayDays", delayDays).put("scheduledDay", scheduledDay ?: JSONObject.NULL)
    .put("repeatUnit", repeatUnit).put("initialDirt", initialDirt ?: JSONObject.NULL)
    .put("createdAt", createdAt ?: JSONObject.NULL)
    .put("dueOverrideDay", dueOverrideDay ?: JSONObject.NULL)
    .put("notes", notes)

/**
 * A missing id, room, title, minutes, effort or frequency throws JSONException. custom comes from
 * the object unless the caller passes a value.
 */
fun taskFromJson(value: JSONObject, custom: Boolean = value.optBoolean("custom")): Task {
    val id = value.getString("id")
    val room = value.getString("room")
    val title = value.getString("title")
    val minutes = value.getInt("minutes")
    val effort = value.getInt("effort")
    val frequency = value.getInt("frequency")
    val afterTaskId = if (value.isNull("afterTaskId")) null else value.getString("afterTaskId")
    // Objects without delayDays or repeatUnit get 0 and "days".
    val delayDays = value.optInt("delayDays", 0)
    val scheduledDay = if (value.isNull("scheduledDay")) null else value.getLong("scheduledDay")
    val repeatUnit = value.optString("repeatUnit", "days")
    val initialDirt = if (value.isNull("initialDirt")) null else value.getInt("initialDirt")
    val createdAt = if (value.isNull("createdAt")) null else value.getLong("createdAt")
    val dueOverrideDay = if (value.isNull("dueOverrideDay")) null else value.getLong("dueOverrideDay")
    // isNull is also true for a missing key, so absent notes become an empty string.
    val notes = if (value.isNull("notes")) "" else value.getString("notes")
    return Task(
        id, room, title, minutes, effort, frequency, custom,
        afterTaskId, delayDays, scheduledDay, repeatUnit, initialDirt, createdAt, dueOverrideDay, notes,
    )
}

/**
 * Produces the text that sessionFromJson parses; each task is nested as a Task.toJson object in
 * the tasks array.
 */
fun Session.toJson(): String {
    val tasks = JSONArray()
    for (task in this.tasks) tasks.put(task.toJson())
    return JSONObject()
        .put("tasks", tasks)
        .put("index", index)
        .put("finished", finished)
        .put("paused", paused)
        .put("remainingMs", remainingMs)
        .put("deadlineEpochMs", deadlineEpochMs)
        .put("deadlineElapsedMs", deadlineElapsedMs)
        .put("bootCount", bootCount)
        .put("workedMs", workedMs)
        .put("startedEpochMs", startedEpochMs)
        .put("startedElapsedMs", startedElapsedMs)
        .toString()
}

fun sessionFromJson(text: String): Session {
    val o = JSONObject(text)
    val arr = o.getJSONArray("tasks")
    val tasks = (0 until arr.length()).map { k ->
        taskFromJson(arr.getJSONObject(k))
    }
    val index = o.getInt("index")
    val finished = o.getInt("finished")
    val remainingMs = o.getLong("remainingMs")
    // With three tasks, index may be 0 to 3 (index equal to size passes) and finished at most
    // index; any violation throws IllegalArgumentException.
    require(tasks.isNotEmpty() && tasks.size <= 100
        && index in 0..tasks.size && finished in 0..index)
    // The cap of 3,600,000 ms is one hour.
    require(remainingMs in 0..3_600_000)
    // workedMs and the start times are optional and default to 0.
    val workedMs = o.optLong("workedMs", 0L)
    // The upper bound of 31,536,000,000 ms is 365 days.
    require(workedMs in 0..31_536_000_000L)
    // paused, both deadline fields and bootCount use throwing getters, so they must be present.
    return Session(
        tasks, index, finished, o.getBoolean("paused"),
        remainingMs = remainingMs,
        deadlineEpochMs = o.getLong("deadlineEpochMs"),
        deadlineElapsedMs = o.getLong("deadlineElapsedMs"),
        bootCount = o.getInt("bootCount"),
        workedMs = workedMs,
        startedEpochMs = o.optLong("startedEpochMs", 0L),
        startedElapsedMs = o.optLong("startedElapsedMs", 0L),
    )
}
