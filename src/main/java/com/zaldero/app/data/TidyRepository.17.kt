package com.zaldero.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.room.withTransaction
import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.defaultTasks
import com.zaldero.app.domain.dayAt
import com.zaldero.app.domain.legacyRooms
import com.zaldero.app.domain.normalizeDisplayName
import com.zaldero.app.domain.validateChallengeChecks
import com.zaldero.app.domain.validateObjects
import com.zaldero.app.domain.validateRoomReferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Repository over the Room database and the preferences store; importBackup
// parses a JSON backup, validates it and writes it back into both.
class TidyRepository(context: Context) {
    private val database = TidyDatabase.get(context)
    private val store: DataStore<Preferences> = context.tidyDataStore
    private val dao = database.dao()
    private val lock = Mutex()
    /**
     * These key names are the stored identifiers. Renaming one orphans values already saved under
     * it.
     */
    private val vacationKey = stringPreferencesKey("vacation")
    private val vacationResumeKey = stringPreferencesKey("vacation-resume")
    private val themeKey = stringPreferencesKey("theme")
    private val challengeChecksKey = stringSetPreferencesKey("challenge-checks")
    private val tutorialSeenKey = booleanPreferencesKey("tutorial-seen")
    private val showMascotKey = booleanPreferencesKey("show-mascot")
    private val mascotAnimationsKey = booleanPreferencesKey("mascot-animations")
    private val onlyAvailableKey = booleanPreferencesKey("only-available")
    private val secureScreenKey = booleanPreferencesKey("secure-screen")
    private val displayNameKey = stringPreferencesKey("display-name")
    private val onboardDoneKey = booleanPreferencesKey("onboard-done")
    private val onboardStepKey = intPreferencesKey("onboard-step")
    private val onboardRoomKey = stringPreferencesKey("onboard-room")
    private val budgetKey = intPreferencesKey("budget")
    private val energyKey = intPreferencesKey("energy")
    private val remindersKey = booleanPreferencesKey("reminders")
    private val hourKey = intPreferencesKey("hour")
    private val minuteKey = intPreferencesKey("minute")
    private val morningEnabledKey = booleanPreferencesKey("morning-reminders")
    private val morningHourKey = intPreferencesKey("morning-hour")
    private val morningMinuteKey = intPreferencesKey("morning-minute")
    /**
     * Absent keys fall back to defaults, e.g. an evening reminder at 18:00 and a morning reminder
     * at 08:00.
     */
    val preferences: Flow<com.zaldero.app.domain.Preferences> = store.data.map {
        com.zaldero.app.domain.Preferences(
            it[themeKey] ?: "system",
            it[tutorialSeenKey] ?: true,
            it[showMascotKey] ?: true,
            it[mascotAnimationsKey] ?: true,
            it[onlyAvailableKey] ?: false,
            it[displayNameKey] ?: "",
            it[onboardDoneKey] ?: false,
            it[onboardStepKey] ?: 0,
            it[onboardRoomKey].orEmpty(),
            it[budgetKey] ?: 10,
            it[energyKey] ?: 1,
            it[secureScreenKey] ?: false,
            it[remindersKey] ?: false,
            it[hourKey] ?: 18,
            it[minuteKey] ?: 0,
            it[morningEnabledKey] ?: false,
            it[morningHourKey] ?: 8,
            it[morningMinuteKey] ?: 0,
        )
    }

    /**
     * The mutex serialises imports so two backups cannot interleave their clear-and-insert steps.
     * The block's result is the preferences snapshot returned by store.edit.
     */
    suspend fun importBackup(text: String): Preferences = lock.withLock {
        // The limit is checked on the UTF-8 byte count before parsing, so a 5 MB text of
        // multi-byte characters is rejected even with fewer characters.
        require(text.toByteArray().size <= 5_000_000) { "Backup exceeds 5 MB" }
        val root = JSONObject(text)
        val version = root.getInt("version")
        require(version in 1..6) { "Unsupported backup version" }
        val budget = root.getInt("budget")
        val energy = root.getInt("energy")
        // Budget must be exactly 5, 10 or 15 minutes, and energy must be 1 to 3.
        require(budget in listOf(5, 10, 15) && energy in 1..3)
        // Version 1 backups hold only custom tasks. The default tasks are prepended, and custom
        // ids must carry the "custom-" prefix.
        val tasks = if (version == 1) {
            val customArray = root.getJSONArray("customTasks")
            val custom = (0 until customArray.length()).map { taskFromJson(customArray.getJSONObject(it), true) }
            require(custom.all { it.id.startsWith("custom-") })
            defaultTasks + custom
        } else {
            val taskArray = root.getJSONArray("tasks")
            (0 until taskArray.length()).map { taskFromJson(taskArray.getJSONObject(it)) }
        }
        // Version 1 backups carry no rooms, so the legacy room list is used.
        val rooms = if (version == 1) legacyRooms else {
            val roomArray = root.getJSONArray("rooms")
            (0 until roomArray.length()).map { index ->
                val json = roomArray.getJSONObject(index)
                // Before version 6, every room is tied to "home-default", which matches the object
                // created at the fallback below.
                TidyRoom(
                    json.getString("id"),
                    json.getString("name"),
                    json.getString("icon"),
                    json.getBoolean("custom"),
                    if (version >= 6) json.getString("objectId") else "home-default",
                )
            }
        }
        val historyArray = root.getJSONArray("history")
        val history = historyArray.let { array ->
            (0 until array.length()).map { index ->
                val json = array.getJSONObject(index)
                val at = json.getLong("at")
                Win(
                    taskId = json.getString("taskId"),
                    title = json.getString("title"),
                    room = json.getString("room"),
                    minutes = json.getInt("minutes"),
                    at = at,
                    day = dayAt(at),
                    actualSeconds = if (json.isNull("actualSeconds")) null else json.getLong("actualSeconds"),
                ).also {
                    require(it.taskId.isNotBlank() && it.title.isNotBlank() && it.title.length <= 90)
                    require(it.minutes in 1..60 && at >= 0)
                    // 31_536_000 seconds is 365 × 24 × 3600, one year.
                    require(it.actualSeconds == null || it.actualSeconds in 0..31_536_000)
                }
            }
        }
        validateRoomReferences(rooms, tasks, history)
        // Backups before version 6 have no home objects; non-empty room lists get the default one.
        val objects = if (version >= 6) {
            val objectArray = root.getJSONArray("objects")
            (0 until objectArray.length()).map { index ->
                val json = objectArray.getJSONObject(index)
                HomeObject(json.getString("id"), json.getString("name"), json.getBoolean("selected"))
            }
        } else if (rooms.isEmpty()) emptyList() else listOf(HomeObject("home-default", "My home", true))
        validateObjects(objects, rooms, tasks)
        // The key may be absent, but if present it must be an array whose elements are all
        // strings.
        require(!root.has("challengeChecks") || root.get("challengeChecks") is JSONArray)
        val checkArray = root.optJSONArray("challengeChecks") ?: JSONArray()
        require(checkArray.length() <= 10_000)
        // Duplicate entries collapse into a single entry in the set.
        val checks = (0 until checkArray.length()).map { index ->
            require(checkArray.get(index) is String)
            checkArray.getString(index)
        }.toSet()
        // Checks may only refer to ids of the imported objects.
        validateChallengeChecks(checks, objects.map { it.id }.toSet())
        val vacation = if (root.isNull("vacation")) null else vacationFromJson(root.getJSONObject("vacation"))
        val preferences = root.optJSONObject("preferences")
        // Missing fields take the same defaults as the preferences flow, then are range-checked
        // below.
        val theme = preferences?.optString("theme", "system") ?: "system"
        val displayName = normalizeDisplayName(preferences?.optString("displayName", "") ?: "")
        val hour = preferences?.optInt("reminderHour", 18) ?: 18
        val minute = preferences?.optInt("reminderMinute", 0) ?: 0
        val morningHour = preferences?.optInt("morningHour", 8) ?: 8
        val morningMinute = preferences?.optInt("morningMinute", 0) ?: 0
        require(theme in listOf("system", "light", "dark") && hour in 0..23 && minute in 0..59 && morningHour in 0..23 && morningMinute in 0..59)
        // Every require and validate call runs before this point, so a malformed backup throws
        // without touching stored data.
        database.withTransaction {
            dao.clearSession()
            dao.clearWins()
            dao.clearTasks()
            dao.clearRooms()
            dao.clearObjects()
            // Objects go in before rooms, since each room names an objectId.
            objects.forEach { dao.insertObject(ObjectEntity(it.id, it.name, it.selected)) }
            dao.insertRooms(rooms.mapIndexed { index, room -> room.entity(index) })
            dao.insertTasks(tasks.map { it.entity() })
            history.forEach { dao.insertWin(it.entity()) }
        }
        // Preferences are written only after the database transaction has committed.
        store.edit {
            it[budgetKey] = budget
            it[energyKey] = energy
            it[challengeChecksKey] = checks
            // A pending vacation resume is always dropped, whether or not the backup has a
            // vacation.
            it.remove(vacationResumeKey)
            if (vacation == null) it.remove(vacationKey) else it[vacationKey] = vacation.toJson().toString()
            // Without a preferences object the current theme, name, mascot and reminder settings
            // are kept. Budget, energy, checks and vacation are replaced either way.
            if (preferences != null) {
                it[themeKey] = theme
                it[displayNameKey] = displayName
                it[showMascotKey] = preferences.optBoolean("showMascot", true)
                it[mascotAnimationsKey] = preferences.optBoolean("mascotAnimations", true)
                it[onlyAvailableKey] = preferences.optBoolean("onlyAvailableTasks", false)
                it[secureScreenKey] = preferences.optBoolean("secureScreen", false)
                it[tutorialSeenKey] = preferences.optBoolean("tutorialSeen", true)
                // When the flag is absent, onboarding counts as done only if the backup has tasks
                // and a non-blank name.
                it[onboardDoneKey] = preferences.optBoolean("onboardingDone", tasks.isNotEmpty() && displayName.isNotBlank())
                // Onboarding progress restarts at step 0 with no room chosen.
                it[onboardStepKey] = 0
                it.remove(onboardRoomKey)
                it[remindersKey] = preferences.optBoolean("reminders", false)
                it[hourKey] = hour
                it[minuteKey] = minute
                it[morningEnabledKey] = preferences.optBoolean("morningReminders", false)
                it[morningHourKey] = morningHour
                it[morningMinuteKey] = morningMinute
            }
        }
    }
}
