/*
 * Converts a Vacation to and from the JSON stored under the vacation preference key and in
 * backups. Reading requires the start and due days to lie between 0 and a fixed latest epoch day,
 * completion times to be non-negative, at most 100,000 tasks and no repeated task id. A
 * JSONException or IllegalArgumentException rejects the whole value.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Vacation
import com.zaldero.app.domain.VacationTask
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun Vacation.toJson(): JSONObject = JSONObject()
    .put("startedDay", startedDay)
    .put("tasks", JSONArray().apply {
        for (task in tasks) {
            put(
                JSONObject()
                    .put("task", task.task.toJson())
                    .put("dueDay", task.dueDay)
                    .put("completedAt", task.completedAt ?: JSONObject.NULL)
            )
        }
    })

@Throws(JSONException::class)
fun vacationFromJson(value: JSONObject): Vacation {
    val latestDay = LocalDate.of(2100, 12, 31).toEpochDay()
    val started = value.getLong("startedDay").also { require(it in 0..latestDay) }
    val json = value.getJSONArray("tasks")
    require(json.length() <= 100_000)
    val tasks = (0 until json.length()).map {
        val item = json.getJSONObject(it)
        val due = item.getLong("dueDay")
        val completed = if (item.isNull("completedAt")) null else item.getLong("completedAt")
        require(due in 0..latestDay && (completed == null || completed >= 0L))
        VacationTask(
            taskFromJson(item.getJSONObject("task")), due, completed,
        )
    }
    require(tasks.map { it.task.id }.toSet().size == tasks.size)
    return Vacation(started, tasks)
}
