/*
 * Holds all persistent app state. Room tables store objects, rooms, tasks, wins and the running
 * session, and one DataStore file stores settings, onboarding progress, challenge checks and
 * vacation data. Reads are exposed as flows that remap entities to domain models. Most multi-step
 * changes run under one Mutex and, where they touch several tables, inside a Room transaction.
 * Ending a vacation takes two phases: the new due days are first saved under a resume key and then
 * applied, so initialize, startVacation and endVacation can finish an interrupted resume. Backup
 * export and import carry the tables and most settings as versioned JSON.
 */
package com.zaldero.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.room.withTransaction
import com.zaldero.app.BuildConfig
import com.zaldero.app.domain.ClockReading
import com.zaldero.app.domain.CompletionUndo
import com.zaldero.app.domain.HomeObject
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.domain.Session
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskDetailsEdit
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.Win
import com.zaldero.app.domain.applyTaskDetailsEdit
import com.zaldero.app.domain.beginVacation
import com.zaldero.app.domain.cleaningChallenges
import com.zaldero.app.domain.dayAt
import com.zaldero.app.domain.defaultTasks
import com.zaldero.app.domain.isDue
import com.zaldero.app.domain.legacyRooms
import com.zaldero.app.domain.makePlan
import com.zaldero.app.domain.normalizeDisplayName
import com.zaldero.app.domain.normalizeRoomName
import com.zaldero.app.domain.presetRoom
import com.zaldero.app.domain.resetChallengeChecks
import com.zaldero.app.domain.taskSlotsUsed
import com.zaldero.app.domain.updateChallengeCheck
import com.zaldero.app.domain.vacationUpdates
import com.zaldero.app.domain.validateChallengeChecks
import com.zaldero.app.domain.validateObjects
import com.zaldero.app.domain.validateRoomReferences
import com.zaldero.app.domain.validateTaskLinks
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The top-level delegate keeps one DataStore for this file name, so every repository instance
 * reads and writes the same settings.
 */
private val Context.tidyPreferences by preferencesDataStore("tidy-settings")

/**
 * Exposes Room data and DataStore preferences as flows, and serializes the multi-step updates
 * behind one lock.
 */
// Repository over the Room database and the preferences store; importBackup
// parses a JSON backup, validates it and writes it back into both.
class TidyRepository(
    context: Context,
    private val database: TidyDatabase,
    val premiumAccess: PremiumAccess = PremiumAccess(false, false),
) {
    private val store = context.tidyPreferences
    // Internal so that the undoCompletionBody extension in this package can query the tables
    // directly.
    internal val dao = database.tidyDao()
    /**
     * Serializes initialize and startVacation so the vacation read and write cannot interleave.
     * Mutex is not reentrant, so code holding it must not call either method again.
     */
    // Serialises read-modify-write sequences across coroutines.
    private val lock = Mutex()
    // Holds the active vacation as JSON. startVacation and endVacation test whether it is present
    // to decide whether a vacation is running.
    internal val vacationKey = stringPreferencesKey("vacation")
    // Holds a JSON array of {id, day} entries written by endVacation before they are applied.
    // While this key exists, a resume is pending.
    internal val vacationResumeKey = stringPreferencesKey("vacation-resume")
    internal val themeKey = stringPreferencesKey("theme")
    // Each string in the set encodes one challenge check. Only updateChallengeCheck,
    // resetChallengeChecks and validateChallengeChecks interpret the strings.
    internal val challengeChecksKey = stringSetPreferencesKey("challenge-checks")
    internal val tutorialSeenKey = booleanPreferencesKey("tutorial-seen")
    internal val showMascotKey = booleanPreferencesKey("show-mascot")
    internal val mascotAnimationsKey = booleanPreferencesKey("mascot-animations")
    internal val onlyAvailableKey = booleanPreferencesKey("only-available-tasks")
    internal val secureScreenKey = booleanPreferencesKey("secure-screen")
    internal val displayNameKey = PROFILE_NAME_KEY
    internal val photoKey = PROFILE_PHOTO_KEY

    internal val onboardDoneKey = booleanPreferencesKey("onboarding-done")
    internal val welcomeSeenKey = booleanPreferencesKey("welcome-seen")
    // onboardingStep only writes values in 0..4, and reads clamp to the same range.
    internal val onboardStepKey = intPreferencesKey("onboarding-step")
    internal val onboardRoomKey = stringPreferencesKey("onboarding-room")
    internal val budgetKey = intPreferencesKey("budget")
    internal val energyKey = intPreferencesKey("energy")
    internal val remindersKey = booleanPreferencesKey("reminders")
    internal val hourKey = intPreferencesKey("hour")
    internal val minuteKey = intPreferencesKey("minute")
    internal val morningEnabledKey = booleanPreferencesKey("morning-reminders")
    internal val morningHourKey = intPreferencesKey("morning-hour")
    internal val morningMinuteKey = intPreferencesKey("morning-minute")
    // Stores the install stamp last seen by resetForDebugInstall. The stamp survives a reset
    // because the same edit that clears the store writes it back.
    internal val debugInstallKey = longPreferencesKey("debug-install-stamp")

    // Each emission of a DAO flow is remapped entity by entity to domain models. The same pattern
    // applies to the four flows below.
    val tasks: Flow<List<Task>> = dao.observeTasks().map { entities -> entities.map(TaskEntity::model) }
    val objects: Flow<List<HomeObject>> = dao.observeObjects().map { entities -> entities.map(ObjectEntity::model) }
    val rooms: Flow<List<TidyRoom>> = dao.observeRooms().map { entities -> entities.map(RoomEntity::model) }
    val wins: Flow<List<Win>> = dao.observeWins().map { entities -> entities.map(WinEntity::model) }
    // A stored session row is parsed from its JSON. No row gives null.
    val session: Flow<Session?> = dao.observeSession().map { entity -> entity?.let { sessionFromJson(it.json) } }
    /**
     * Missing keys fall back to the defaults of PreferencesMapCollector. Malformed vacation JSON
     * throws JSONException from this flow.
     */
    val preferences: Flow<com.zaldero.app.domain.Preferences> = PreferencesFlow(store.data, this)

    // Completes, under the lock, any vacation resume that an earlier endVacation saved but did not
    // finish applying.
    suspend fun initialize() {
        lock.withLock {
            // Query the rooms once so the database is opened before use.
            dao.rooms()
            finishVacationResumeUnlocked()
        }
    }

    // Throws before touching any data if premium access does not allow a vacation. A pending
    // resume is completed first, so a half-finished vacation end is not mistaken for an active
    // vacation.
    suspend fun startVacation(today: Long) {
        lock.withLock {
            if (!premiumAccess.canStartVacation()) throw PremiumRequiredException()
            finishVacationResumeUnlocked()
            // If a vacation is still stored, the call returns. Starting twice keeps the first
            // vacation's start day and task snapshot.
            if (preferences.first().vacation != null) return
            val activeTasks = dao.tasks().map { it.model() }
            val completed = dao.wins().map { it.model() }
            // beginVacation builds the vacation from the current tasks and wins for the given day.
            // Only its JSON is stored; no task row is changed here.
            val vacation = beginVacation(activeTasks, completed, today)
            store.edit { it[vacationKey] = vacation.toJson().toString() }
        }
    }

    // Ends an active vacation. vacationUpdates yields tasks whose dueOverrideDay carries the new
    // due day. Their ids and days are saved under vacationResumeKey, then
    // finishVacationResumeUnlocked writes them to the tasks and removes both vacation keys. If the
    // process stops between the two phases, the next initialize, startVacation or endVacation
    // finishes the resume. Without an active vacation, the call only finishes any pending resume.
    suspend fun endVacation(today: Long) {
        lock.withLock {
            finishVacationResumeUnlocked()
            val vacation = preferences.first().vacation ?: return
            val tasks = dao.tasks().map { it.model() }
            val wins = dao.wins().map { it.model() }
            val updates = vacationUpdates(vacation, tasks, wins, today)
            // The pending updates are stored before they are applied.
            val saved = JSONArray()
            updates.forEach { task ->
                saved.put(
                    JSONObject()
                        .put("id", task.id)
                        .put("day", task.dueOverrideDay),
                )
            }
            store.edit { it[vacationResumeKey] = saved.toString() }
            finishVacationResumeUnlocked()
        }
    }

    // Writes the saved due-day overrides back to the tasks, then clears the stored vacation keys.
    private suspend fun finishVacationResumeUnlocked() {
        // Callers already hold the lock. With no saved resume the method returns and leaves the
        // vacation key alone, which is how startVacation can still see an active vacation.
        val resumeJson = store.data.first()[vacationResumeKey] ?: return
        val saved = JSONArray(resumeJson)
        // All overrides are written in one transaction. Ids no longer in the task table are
        // skipped. Each update must change exactly one row, or check throws and rolls back the
        // whole batch.
        database.withTransaction {
            val tasksById = dao.tasks().associateBy { it.id }
            repeat(saved.length()) { index ->
                val item = saved.getJSONObject(index)
                val id = item.getString("id")
                tasksById[id]?.let { task ->
                    check(dao.updateTask(task.copy(dueOverrideDay = item.getLong("day"))) == 1)
                }
            }
        }
        // The keys are removed only after the transaction commits. If the transaction throws, the
        // keys remain and the next call retries the resume.
        store.edit { preferences ->
            preferences.remove(vacationKey)
            preferences.remove(vacationResumeKey)
        }
    }

    // Checks apply only to the selected object: require throws for any other object id or for an
    // unknown challenge id. The new set is computed from the stored set inside one DataStore edit,
    // using today's LocalDate.now(). The call returns the preferences snapshot that the edit
    // wrote.
    suspend fun checkChallenge(objectId: String, challengeId: String, itemId: String, checked: Boolean): Preferences = lock.withLock {
        require(activeObjectId() == objectId)
        val challenge = requireNotNull(cleaningChallenges.firstOrNull { it.id == challengeId })
        store.edit { data ->
            data[challengeChecksKey] = updateChallengeCheck(
                checks = data[challengeChecksKey] ?: emptySet(),
                objectId = objectId,
                challenge = challenge,
                date = LocalDate.now(),
                itemId = itemId,
                checked = checked,
            )
        }
    }

    // Uses the same guards as checkChallenge. resetChallengeChecks derives the new set from the
    // stored one for this object, challenge and today's date.
    suspend fun resetChallenge(objectId: String, challengeId: String): Preferences = lock.withLock {
        require(activeObjectId() == objectId)
        val challenge = requireNotNull(cleaningChallenges.firstOrNull { it.id == challengeId })
        store.edit { data ->
            data[challengeChecksKey] = resetChallengeChecks(
                checks = data[challengeChecksKey] ?: emptySet(),
                objectId = objectId,
                challenge = challenge,
                date = LocalDate.now(),
            )
        }
    }

    // Clears all stored data and records the new install stamp when a reset is due;
    // returns whether the reset happened.
    suspend fun resetForDebugInstall(installedStamp: Long): Boolean = lock.withLock {
        // shouldResetDebugInstall decides from the build type, the stored stamp (null in a fresh
        // store) and the given stamp.
        val reset = shouldResetDebugInstall(
            BuildConfig.DEBUG,
            store.data.first()[debugInstallKey],
            installedStamp,
        )
        if (reset) {
            // The session and wins are cleared before tasks, rooms and objects, all in one
            // transaction, so a failure leaves the tables as they were.
            database.withTransaction {
                dao.clearSession()
                dao.clearWins()
                dao.clearTasks()
                dao.clearRooms()
                dao.clearObjects()
            }
            store.edit {
                // Writing the stamp in the same edit as clear() leaves it as the only key in the
                // store.
                it.clear()
                it[debugInstallKey] = installedStamp
            }
        }
        reset
    }

    suspend fun setPhotoPath(path: String) {
        // The path is stored as given. The collector reads a missing key as an empty path, so
        // storing an empty string looks the same downstream.
        store.edit { it[photoKey] = path }
    }

    suspend fun addObject(value: String) {
        // The name is normalized before the transaction. The premium check counts the existing
        // objects inside the transaction and under the lock, so the count and the insert cannot
        // interleave with another add.
        lock.withLock {
            val name = normalizeRoomName(value)
            database.withTransaction {
                val access = premiumAccess
                val count = dao.objects().size
                if (!access.canCreateObject(count)) throw PremiumRequiredException()
                val id = "object-${UUID.randomUUID()}"
                dao.insertObject(ObjectEntity(id, name, selected = false))
                // Selecting right after the insert makes the new object the active one for the
                // room, task and challenge calls that follow.
                dao.selectObject(id)
            }
        }
    }

    suspend fun selectObject(id: String) {
        lock.withLock {
            database.withTransaction {
                // require throws for an unknown id. The existence check and the selection share
                // one transaction.
                require(dao.objects().any { it.id == id })
                dao.selectObject(id)
            }
        }
    }

    // Throws when no object is selected. Most room, task, challenge and plan operations scope
    // themselves by this id.
    internal suspend fun activeObjectId(): String =
        requireNotNull(dao.objects().firstOrNull { it.selected }).id

    suspend fun finishWelcome() {
        store.edit { it[welcomeSeenKey] = true }
    }

    suspend fun onboardingStep(step: Int) {
        // Steps outside 0..4 are rejected here instead of being clamped.
        require(step in 0..4)
        store.edit { it[onboardStepKey] = step }
    }

    /** Returns the onboarding room's id, creating the room from its preset if it does not exist yet. */
    suspend fun onboardingRoom(icon: String): String =
        lock.withLock {
            val prefs = preferences.first()
            // Reuses the stored room id, so repeated calls during onboarding land on the same
            // room. A blank id gets a fresh random one, which is saved before the room is
            // inserted.
            val id = prefs.onboardingRoomId.ifBlank { "room-${UUID.randomUUID()}" }
            store.edit { it[onboardRoomKey] = id }
            database.withTransaction {
                // If the room was never inserted or has been deleted, it is recreated from the
                // preset for the active object.
                if (dao.rooms().none { it.id == id }) {
                    val room = presetRoom(id, icon).copy(objectId = activeObjectId())
                    // The room goes after the highest position: positions 0, 1 and 4 give 5, and
                    // an empty table gives -1 + 1 = 0.
                    val position = (dao.rooms().maxOfOrNull { it.position } ?: -1) + 1
                    dao.insertRooms(listOf(room.entity(position)))
                }
            }
            // onboardingStep does not take the lock, so calling it while holding the lock does not
            // deadlock. Onboarding then moves to step 3.
            onboardingStep(3)
            id
        }

    // Requires a non-blank name and at least one room and one task in the whole database, not only
    // in the active object. A single edit marks onboarding and the tutorial as done, resets the
    // step to 0 and forgets the onboarding room id.
    suspend fun finishOnboarding() {
        require(preferences.first().displayName.isNotBlank())
        require(dao.rooms().isNotEmpty())
        require(dao.tasks().isNotEmpty())
        store.edit {
            it[onboardDoneKey] = true
            it[tutorialSeenKey] = true
            it[onboardStepKey] = 0
            it.remove(onboardRoomKey)
        }
    }

    // Adds a batch of custom tasks to the active object's rooms. Inside one transaction the batch is
    // checked against the premium slot limit, the room and object references, and for duplicate ids.
    suspend fun addTasks(newTasks: List<Task>): Unit = lock.withLock {
        // A batch must hold 1 to 100 tasks, and every task must be marked custom.
        require(newTasks.isNotEmpty() && newTasks.size <= 100 && newTasks.all { it.custom })
        database.withTransaction {
            val objectId = activeObjectId()
            val allowed = dao.rooms().filter { it.objectId == objectId }.map { it.id }.toSet()
            require(newTasks.all { it.room in allowed })
            val existing = dao.tasks().map { it.model() }
            val existingIds = existing.map { it.id }.toSet()
            val currentForObject = existing.filter { it.room in allowed }
            val wins = dao.wins().map { it.model() }
            // Slots are counted over tasks in the active object's rooms together with all wins.
            val used = taskSlotsUsed(currentForObject, wins)
            // Only ids that are not stored yet count against the limit. For example, a batch of 3
            // in which 1 id already exists counts as 2 additions.
            val addCount = newTasks.count { it.id !in existingIds }
            if (!premiumAccess.canAddTasks(used, addCount)) throw PremiumRequiredException()
            val allRooms = dao.rooms().map(RoomEntity::model)
            // When a new task repeats a stored id, distinctBy keeps the first occurrence, which is
            // the stored version.
            val merged = (dao.tasks().map(TaskEntity::model) + newTasks).distinctBy(Task::id)
            validateRoomReferences(allRooms, merged, emptyList())
            validateObjects(dao.objects().map(ObjectEntity::model), dao.rooms().map(RoomEntity::model), dao.tasks().map(TaskEntity::model) + newTasks)
            // Ids within the batch must be unique. This check runs after the validators, so either
            // can throw first.
            require(newTasks.map(Task::id).distinct().size == newTasks.size)
            val now = System.currentTimeMillis()
            // Every task in the batch gets the same createdAt.
            dao.insertTasks(newTasks.map { it.copy(createdAt = now).entity() })
        }
    }

    suspend fun addRoom(icon: String): String = lock.withLock {
        // activeObjectId is read before the transaction, so with no selected object the call
        // throws and nothing is inserted.
        val room = presetRoom("room-${UUID.randomUUID()}", icon)
            .copy(objectId = activeObjectId())
        database.withTransaction {
            // New rooms go after the highest existing position.
            val nextPosition = (dao.rooms().maxOfOrNull { it.position } ?: -1) + 1
            dao.insertRooms(listOf(room.entity(nextPosition)))
        }
        room.id
    }

    suspend fun finishTutorial() {
        store.edit { it[tutorialSeenKey] = true }
    }

    // Returns the Preferences from the final edit. An unknown id changes no table, but the edit
    // still runs.
    suspend fun deleteRoom(id: String): Preferences = lock.withLock {
        database.withTransaction {
            val exists = dao.rooms().any { it.id == id }
            if (!exists) return@withTransaction
            // A running session that touches this room is dropped along with it.
            val activeInRoom = dao.session()?.let { entity ->
                sessionFromJson(entity.json).tasks.any { it.room == id }
            } == true
            if (activeInRoom) dao.clearSession()
            // unlinkRoomChildren runs before the room's tasks, history and row are deleted, all in
            // the same transaction as the session check.
            dao.unlinkRoomChildren(id)
            dao.deleteRoomTasks(id)
            dao.deleteRoomHistory(id)
            dao.deleteRoom(id)
        }
        store.edit {
            // The stored onboarding room id is cleared only when it names this room, so a later
            // onboardingRoom call creates a fresh room.
            if (it[onboardRoomKey] == id) it.remove(onboardRoomKey)
        }
    }

    suspend fun setShowMascot(value: Boolean) {
        store.edit { it[showMascotKey] = value }
    }

    suspend fun setMascotAnimations(value: Boolean) {
        store.edit { it[mascotAnimationsKey] = value }
    }

    suspend fun setOnlyAvailable(value: Boolean) {
        store.edit { it[onlyAvailableKey] = value }
    }

    suspend fun setSecureScreen(value: Boolean) {
        store.edit { it[secureScreenKey] = value }
    }

    suspend fun setDisplayName(value: String) {
        // Stores the normalized form, the same form the collector produces on read.
        val name = normalizeDisplayName(value)
        store.edit { it[displayNameKey] = name }
    }

    /**
     * Returns the profile photo path that was stored before clearing, or an empty string if none
     * was set.
     */
    suspend fun clearLocalProfile(): String {
        // The value is captured from inside the edit lambda. removeLocalProfile removes the
        // profile entries and returns the old photo path.
        var oldPhotoPath = ""
        store.edit { prefs ->
            oldPhotoPath = prefs.removeLocalProfile()
        }
        return oldPhotoPath
    }

    suspend fun setTheme(value: String) {
        // Uses the same whitelist the collector applies on read, so a stored theme always survives
        // reading unchanged.
        require(value in listOf("system", "light", "dark"))
        store.edit { it[themeKey] = value }
    }

    suspend fun setBudget(value: Int) {
        // Only 5, 10 or 15 are accepted. Other values throw here, whereas on read they would
        // become 10.
        require(value in listOf(5, 10, 15))
        store.edit { it[budgetKey] = value }
    }

    suspend fun setEnergy(value: Int) {
        // The range matches the collector's clamp of 1..3.
        require(value in 1..3)
        store.edit { it[energyKey] = value }
    }

    suspend fun setReminder(slot: ReminderSlot, enabled: Boolean, hour: Int, minute: Int) {
        // The range checks run before the edit. The edit itself is delegated to SetReminderAction
        // along with the slot, this repository and the values.
        require(hour in 0..23 && minute in 0..59)
        store.edit(SetReminderAction(slot, this, enabled, hour, minute))
    }

    /**
     * Serializes addTask calls on this instance, so two concurrent adds cannot both pass the slot
     * check before either one inserts.
     */
    // Checks the room and premium limits, then saves a new custom task inside a transaction.
    suspend fun addTask(title: String, room: String, minutes: Int, effort: Int, frequency: Int, afterTaskId: String?, delayDays: Int): Unit = lock.withLock {
        database.withTransaction {
            val objectId = activeObjectId()
            val validRooms = dao.rooms().filter { it.objectId == objectId }.map { it.id }.toSet()
            // The room must belong to the selected object.
            require(room in validRooms)
            // Slots are counted over tasks in the active object's rooms and all wins, as in
            // addTasks.
            val used = taskSlotsUsed(dao.tasks().map { it.model() }.filter { it.room in validRooms }, dao.wins().map { it.model() })
            if (!premiumAccess.canAddTasks(used)) throw PremiumRequiredException()
            // The title is trimmed. The id is custom- followed by a random UUID, the prefix that
            // version-1 backup import requires of custom tasks.
            val task = Task("custom-${UUID.randomUUID()}", room, title.trim(), minutes, effort, frequency, true, afterTaskId, delayDays, createdAt = System.currentTimeMillis())
            // Both validators see the full task list with the new task appended, and they throw
            // before anything is inserted.
            validateTaskLinks(dao.tasks().map { it.model() } + task)
            validateObjects(dao.objects().map { it.model() }, dao.rooms().map { it.model() }, dao.tasks().map { it.model() } + task)
            dao.insertTasks(listOf(task.entity()))
        }
    }

    // Loads all tasks, applies the edit in the domain layer, and validates the whole updated list
    // before writing the single changed row.
    suspend fun updateTaskDetails(id: String, edit: TaskDetailsEdit) = lock.withLock {
        database.withTransaction {
            val tasks = dao.tasks().map { it.model() }
            // An unknown id throws.
            val current = requireNotNull(tasks.firstOrNull { it.id == id })
            val edited = applyTaskDetailsEdit(current, edit)
            val rooms = dao.rooms().map { it.model() }
            // Both the old and the new room must belong to the active object.
            require(rooms.firstOrNull { it.id == current.room }?.objectId == activeObjectId())
            require(rooms.firstOrNull { it.id == edited.room }?.objectId == activeObjectId())
            // Only the edited task is replaced, so validation sees the list exactly as it will be
            // after the write.
            val next = tasks.map { task -> if (task.id == id) edited else task }
            validateRoomReferences(rooms, next, history = emptyList())
            validateObjects(objects = dao.objects().map { it.model() }, rooms = rooms, tasks = next)
            // check throws if the update touched a number of rows other than one, which rolls back
            // the transaction.
            check(dao.updateTask(edited.entity()) == 1)
        }
    }

    suspend fun deleteTask(id: String) = lock.withLock {
        database.withTransaction {
            // Only custom tasks are deleted. A built-in or unknown id leaves the tables unchanged;
            // otherwise the children are unlinked before the task row is removed.
            if (dao.tasks().none { it.id == id && it.custom }) return@withTransaction
            dao.unlinkChildren(id)
            dao.deleteCustomTask(id)
        }
    }

    private suspend fun completeUnlocked(task: Task, now: ClockReading, actualSeconds: Long? = null): Boolean {
        // Boolean form of completeWithReceiptUnlocked, for callers that do not need the undo data.
        return completeWithReceiptUnlocked(task, now, actualSeconds) != null
    }

    /**
     * Records a win for [task] if it is due and returns the undo receipt.
     * Returns null when the task is not due or a completion for the day
     * already exists. Must be called with [lock] held.
     * actualSeconds: elapsed session time, stored on the win.
     */
    private suspend fun completeWithReceiptUnlocked(
        task: Task,
        now: ClockReading,
        actualSeconds: Long? = null,
    ): CompletionUndo? {
        val wins = dao.wins().map { it.model() }
        // The win's day is derived from now.epochMs by dayAt, the same day used for the due check.
        val day = dayAt(now.epochMs)
        if (!isDue(task, wins, day, now.epochMs)) return null
        val win = Win(
            taskId = task.id,
            title = task.title,
            room = task.room,
            minutes = task.minutes,
            at = now.epochMs,
            day = day,
            actualSeconds = actualSeconds,
        )
        val rowId = dao.insertWin(win.entity())
        if (rowId == -1L) return null // a completion for today already exists
        // A due-today override is consumed by this completion.
        if (task.dueOverrideDay != null) dao.clearDueOverride(task.id)
        // The receipt records the row id and the active object, so an undo can later confirm both.
        return CompletionUndo(task, win, rowId, activeObjectId())
    }

    // Unlike completeWithUndo, this does not check that the task's room belongs to the active
    // object. An unknown id returns false.
    suspend fun complete(id: String, now: ClockReading): Boolean = lock.withLock {
        database.withTransaction {
            val task = dao.tasks().firstOrNull { it.id == id }?.model()
                ?: return@withTransaction false
            completeUnlocked(task, now)
        }
    }

    /**
     * Completes the task and returns its undo receipt, but only when the
     * task's room belongs to the active object; otherwise returns null.
     */
    suspend fun completeWithUndo(id: String, now: ClockReading): CompletionUndo? = lock.withLock {
        database.withTransaction {
            val task = dao.tasks().firstOrNull { it.id == id }?.model()
                ?: return@withTransaction null
            val room = dao.rooms().firstOrNull { it.id == task.room }
                ?: return@withTransaction null
            // A task in another object's room returns null without writing anything.
            if (room.objectId != activeObjectId()) return@withTransaction null
            completeWithReceiptUnlocked(task, now)
        }
    }

    suspend fun undoCompletion(receipt: CompletionUndo): Boolean = lock.withLock {
        database.withTransaction {
            // undoCompletionBody does all of its checks and writes inside this transaction. Its
            // check calls throw, and so roll back, if a row is missing.
            undoCompletionBody(receipt)
        }
    }

    // The reads and the save share the lock. An existing session counts as an open plan.
    suspend fun openPlan(now: ClockReading): Boolean = lock.withLock {
        // Returns before reading anything else, so an existing session is never replaced by a
        // fresh plan.
        if (dao.session() != null) return@withLock true
        // Budget and energy come from the mapped preferences, so they are already clamped to their
        // allowed values.
        val current = preferences.first()
        val objectId = activeObjectId()
        // Only tasks in rooms of the selected object are offered to makePlan, while the whole win
        // history is passed.
        val roomIds = dao.rooms()
            .filter { it.objectId == objectId }
            .mapTo(mutableSetOf()) { it.id }
        val visibleTasks = dao.tasks()
            .filter { it.room in roomIds }
            .map { it.model() }
        val freshPlan = makePlan(
            tasks = visibleTasks,
            history = dao.wins().map { it.model() },
            budget = current.budget,
            energy = current.energy,
            today = dayAt(now.epochMs),
            nowMillis = now.epochMs,
        )
        // An empty plan is not stored.
        if (freshPlan.isEmpty()) return@withLock false
        dao.saveSession(SessionEntity(json = Session(tasks = freshPlan).toJson()))
        true
    }

    /**
     * Starts a task only while no session item is current and the task is due.
     */
    suspend fun startTask(id: String, now: ClockReading): Boolean = lock.withLock {
        database.withTransaction {
            val current = dao.session()?.let { sessionFromJson(it.json) }
            // A stored session with a current item blocks the start. No session, or one without a
            // current item, lets the start go ahead.
            if (current != null && current.current != null) return@withTransaction false
            val task = dao.tasks().firstOrNull { it.id == id }?.model() ?: return@withTransaction false
            val completions = dao.wins().map(WinEntity::model)
            if (!isDue(task, completions, dayAt(now.epochMs), now.epochMs)) return@withTransaction false
            // The new session holds only this task, is started at now, and replaces any stored
            // session.
            dao.saveSession(
                SessionEntity(
                    json = Session(listOf(task)).start(now).toJson(),
                )
            )
            true
        }
    }

    /** Pauses a running timer, or starts it when it is paused or has run out. */
    suspend fun toggleTimer(now: ClockReading): Unit = lock.withLock {
        // Without a stored session there is nothing to toggle.
        val currentSession = dao.session()?.let { sessionFromJson(it.json) } ?: return@withLock
        // A timer that has run out restarts instead of pausing: with remaining at 0 while running,
        // start is called, not pause.
        val next = if (currentSession.paused || currentSession.remaining(now) == 0L) currentSession.start(now)
            else currentSession.pause(now)
        dao.saveSession(SessionEntity(json = next.toJson()))
    }

    // Closes the current session item, completing it when done is true and it is still due. It
    // then moves past items that are no longer due and saves the result.
    suspend fun advance(done: Boolean, now: ClockReading): Unit = lock.withLock {
        database.withTransaction {
            val currentSession = dao.session()?.let { sessionFromJson(it.json) } ?: return@withTransaction
            val item = currentSession.current ?: return@withTransaction
            // Elapsed milliseconds are floored to whole seconds: 90_500 ms gives 90.
            val actualSeconds = when {
                // A session that never ran has no elapsed time to record.
                currentSession.startedEpochMs <= 0L && currentSession.workedMs <= 0L && currentSession.paused -> null
                else -> currentSession.elapsed(now) / 1_000L
            }
            // The && short-circuits, so a skipped item records no win. completed is also false
            // when the task was not due or already has a win today.
            val completed = done && completeUnlocked(item, now, actualSeconds)
            var next = currentSession.advance(completed)
            // Skip items that are no longer due.
            val completionHistory = dao.wins().map(WinEntity::model)
            val day = dayAt(now.epochMs)
            // Each pass advances without completing. The loop stops at a due item or when no
            // current item is left.
            while (next.current?.let { isDue(it, completionHistory, day, now.epochMs) } == false) next = next.advance(false)
            // The session is saved even when no current item is left.
            dao.saveSession(SessionEntity(json = next.toJson()))
        }
    }

    suspend fun endSession() {
        // Only the session row is cleared; recorded wins stay.
        lock.withLock { dao.clearSession() }
    }

    /** Full local backup, serialized as versioned JSON. */
    suspend fun exportBackup(): String = lock.withLock {
        // Settings come from the mapped flow, so the exported values are the clamped ones. The
        // photo path, welcome flag, onboarding step and onboarding room are not exported.
        val preferences = this.preferences.first()
        // Rooms, tasks and wins are read together in one transaction. Objects are read later,
        // while the JSON is being built.
        val (rooms, tasks, history) = database.withTransaction {
            Triple(dao.rooms(), dao.tasks(), dao.wins())
        }
        // A missing vacation is written as JSONObject.NULL, so its key is always present.
        // challengeChecks is sorted so the same set always serializes the same way, and
        // toString(2) indents with two spaces.
        JSONObject()
            .put("version", 6)
            .put("budget", preferences.budget)
            .put("energy", preferences.energy)
            .put("challengeChecks", JSONArray(preferences.challengeChecks.sorted()))
            .put("vacation", preferences.vacation?.toJson() ?: JSONObject.NULL)
            .put("objects", JSONArray().apply {
                dao.objects().forEach { entity ->
                    put(JSONObject()
                        .put("id", entity.id)
                        .put("name", entity.name)
                        .put("selected", entity.selected))
                }
            })
            .put("preferences", JSONObject()
                .put("theme", preferences.theme)
                .put("displayName", preferences.displayName)
                .put("showMascot", preferences.showMascot)
                .put("mascotAnimations", preferences.mascotAnimations)
                .put("onlyAvailableTasks", preferences.onlyAvailableTasks)
                .put("secureScreen", preferences.secureScreen)
                .put("tutorialSeen", preferences.tutorialSeen)
                .put("onboardingDone", preferences.onboardingDone)
                .put("reminders", preferences.reminders)
                .put("reminderHour", preferences.reminderHour)
                .put("reminderMinute", preferences.reminderMinute)
                .put("morningReminders", preferences.morningReminders)
                .put("morningHour", preferences.morningHour)
                .put("morningMinute", preferences.morningMinute))
            .put("rooms", JSONArray().apply {
                // Room positions are not exported. Import assigns positions from the array order.
                rooms.forEach { room ->
                    put(JSONObject()
                        .put("id", room.id)
                        .put("name", room.name)
                        .put("icon", room.icon)
                        .put("custom", room.custom)
                        .put("objectId", room.objectId))
                }
            })
            .put("tasks", JSONArray().apply { tasks.forEach { put(it.model().toJson()) } })
            .put("history", JSONArray().apply {
                // The win's day is not exported. Import recomputes it from at with dayAt.
                history.forEach {
                    put(JSONObject()
                        .put("taskId", it.taskId)
                        .put("title", it.title)
                        .put("room", it.room)
                        .put("minutes", it.minutes)
                        .put("at", it.at)
                        .put("actualSeconds", it.actualSeconds ?: JSONObject.NULL))
                }
            })
            .toString(2)
    }

    // Parses and validates the whole backup before deleting anything, so a JSONException or
    // require failure leaves the data unchanged. One transaction then replaces every table, and
    // one edit replaces the settings and returns the Preferences it wrote.
    suspend fun importBackup(text: String): Preferences = lock.withLock {
        // The size is measured in encoded bytes of the text, not in characters.
        require(text.toByteArray().size <= 5_000_000) { "Backup exceeds 5 MB" }
        val root = JSONObject(text)
        val version = root.getInt("version")
        require(version in 1..6) { "Unsupported backup version" }
        val budget = root.getInt("budget")
        val energy = root.getInt("energy")
        require(budget in listOf(5, 10, 15) && energy in 1..3)
        // Version 1 stored only custom tasks. The defaults are added back, and every custom id
        // must start with custom-.
        val tasks = if (version == 1) {
            val customArray = root.getJSONArray("customTasks")
            val custom = (0 until customArray.length()).map { taskFromJson(customArray.getJSONObject(it), true) }
            require(custom.all { it.id.startsWith("custom-") })
            defaultTasks + custom
        } else {
            val taskArray = root.getJSONArray("tasks")
            (0 until taskArray.length()).map { taskFromJson(taskArray.getJSONObject(it)) }
        }
        // Version 1 uses the legacy room set. Versions 2 to 5 assign every room to home-default,
        // the id of the object created for them below.
        val rooms = if (version == 1) legacyRooms else {
            val roomArray = root.getJSONArray("rooms")
            (0 until roomArray.length()).map { index ->
                val json = roomArray.getJSONObject(index)
                TidyRoom(
                    json.getString("id"),
                    json.getString("name"),
                    json.getString("icon"),
                    json.getBoolean("custom"),
                    if (version >= 6) json.getString("objectId") else "home-default",
                )
            }
        }
        // Each win's day is recomputed from at. Titles must be non-blank and at most 90
        // characters, and minutes must be 1 to 60.
        val history = root.getJSONArray("history").let { array ->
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
                    require(it.actualSeconds == null || it.actualSeconds in 0..31_536_000)
                }
            }
        }
        // Rooms, tasks and history are checked against one another before any objects are parsed.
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
        // challengeChecks may be absent, which gives an empty set. If present, it must be an array
        // of at most 10,000 strings; duplicates collapse into one set entry.
        require(!root.has("challengeChecks") || root.get("challengeChecks") is JSONArray)
        val checkArray = root.optJSONArray("challengeChecks") ?: JSONArray()
        require(checkArray.length() <= 10_000)
        val checks = (0 until checkArray.length()).map { index ->
            require(checkArray.get(index) is String)
            checkArray.getString(index)
        }.toSet()
        validateChallengeChecks(checks, objects.map { it.id }.toSet())
        // A missing vacation key and a JSON null both mean no vacation.
        val vacation = if (root.isNull("vacation")) null else vacationFromJson(root.getJSONObject("vacation"))
        // Without a preferences object, only budget, energy, challenge checks and vacation are
        // restored. The other settings keep their current stored values.
        val preferences = root.optJSONObject("preferences")
        // Missing fields take the defaults given here, then are range-checked below.
        val theme = preferences?.optString("theme", "system") ?: "system"
        val displayName = normalizeDisplayName(preferences?.optString("displayName", "") ?: "")
        // A reminder hour missing from the backup defaults to 18.
        val hour = preferences?.optInt("reminderHour", 18) ?: 18
        val minute = preferences?.optInt("reminderMinute", 0) ?: 0
        val morningHour = preferences?.optInt("morningHour", 8) ?: 8
        val morningMinute = preferences?.optInt("morningMinute", 0) ?: 0
        // The theme and all four time fields are checked together, so one bad value rejects the
        // backup before any write.
        require(theme in listOf("system", "light", "dark") && hour in 0..23 && minute in 0..59 && morningHour in 0..23 && morningMinute in 0..59)
        // Tables are cleared in the order session, wins, tasks, rooms, objects, and refilled from
        // objects back to wins.
        database.withTransaction {
            dao.clearSession()
            dao.clearWins()
            dao.clearTasks()
            dao.clearRooms()
            dao.clearObjects()
            objects.forEach { dao.insertObject(ObjectEntity(it.id, it.name, it.selected)) }
            // Room positions become the array indexes, so the backup's order becomes the position
            // order.
            dao.insertRooms(rooms.mapIndexed { index, room -> room.entity(index) })
            dao.insertTasks(tasks.map { it.entity() })
            history.forEach { dao.insertWin(it.entity()) }
        }
        store.edit {
            it[budgetKey] = budget
            it[energyKey] = energy
            it[challengeChecksKey] = checks
            // Any pending vacation resume is dropped, so old due days cannot be applied to the
            // imported tasks.
            it.remove(vacationResumeKey)
            if (vacation == null) it.remove(vacationKey) else it[vacationKey] = vacation.toJson().toString()
            if (preferences != null) {
                it[themeKey] = theme
                it[displayNameKey] = displayName
                it[showMascotKey] = preferences.optBoolean("showMascot", true)
                it[mascotAnimationsKey] = preferences.optBoolean("mascotAnimations", true)
                it[onlyAvailableKey] = preferences.optBoolean("onlyAvailableTasks", false)
                it[secureScreenKey] = preferences.optBoolean("secureScreen", false)
                it[tutorialSeenKey] = preferences.optBoolean("tutorialSeen", true)
                // When the flag is absent, onboarding counts as done if the backup has tasks and a
                // non-blank name.
                it[onboardDoneKey] = preferences.optBoolean("onboardingDone", tasks.isNotEmpty() && displayName.isNotBlank())
                // Onboarding state restarts at step 0 with no remembered room.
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
