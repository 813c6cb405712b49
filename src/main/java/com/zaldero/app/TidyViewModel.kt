/*
 * Turns repository flows into one UI state and runs every user change against the repository,
 * reporting the outcome through one-shot message ids, a premium prompt flow and a completion-undo
 * receipt. load() owns a single collector that merges five repository flows into a full state and
 * then narrows it with the objects flow. Nearly all writes go through action(), which waits for
 * app initialization, ignores calls while another write is running, and turns failures into
 * messages. After a restore, an undo or a reminder edit, reminders are rescheduled and timers
 * cancelled so they follow the new data.
 */
package com.zaldero.app

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaldero.app.R
import com.zaldero.app.domain.ClockReading
import com.zaldero.app.domain.CompletionUndo
import com.zaldero.app.domain.PremiumRequiredException
import com.zaldero.app.domain.ReminderSlot
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskDetailsEdit
import com.zaldero.app.domain.dayAt
import com.zaldero.app.reminders.Reminders
import com.zaldero.app.timer.TimerCleanup
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class TidyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Job of the current load collector, kept so that a repeated load() cancels the earlier
     * collection rather than leaving two collectors writing mutableState.
     */
    private var observer: Job? = null
    internal val repository = (application as TidyApplication).repository
    internal val mutableState = MutableStateFlow(UiState())
    val state = mutableState.asStateFlow()
    /**
     * True while an action block runs; action() drops new calls while it is set, and
     * undoCompletion waits for it to clear.
     */
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    /**
     * String resource ids shown once; with no replay, an id emitted while nothing collects is
     * dropped.
     */
    internal val mutableMessages = MutableSharedFlow<Int>()
    val messages = mutableMessages.asSharedFlow()
    /**
     * Receipt of the latest completion that can still be undone; vacation changes, dismissal and
     * undo clear it.
     */
    private val _completionUndo = MutableStateFlow<CompletionUndo?>(null)
    val completionUndo = _completionUndo.asStateFlow()
    private val _premiumRequests = MutableSharedFlow<Unit>()
    val premiumRequests = _premiumRequests.asSharedFlow()
    internal val backups = (application as TidyApplication).backups
    val backupState = backups.state
    private val accounts = (application as TidyApplication).accounts
    val accountState = accounts.state

    /**
     * Loading starts as soon as the view model exists, so the screen first sees loading = true.
     */
    init {
        load()
    }

    /**
     * Read once per view model and -1 when the setting is missing; it is paired with
     * elapsedRealtime in now(), since that clock restarts at each boot.
     */
    private val bootCount by lazy {
        Settings.Global.getInt(getApplication<Application>().contentResolver, Settings.Global.BOOT_COUNT, -1)
    }

    fun dismissAccountIssue() = accounts.dismissIssue()

    /**
     * signedIn runs only when signIn reports true; the trailing let {} makes these functions
     * return Unit instead of the Job.
     */
    fun googleSignIn(
        context: Context,
        signedIn: () -> Unit = {}
    ) = viewModelScope.launch {
        if (accounts.signIn(context)) signedIn()
    }.let {}
    fun googleSignOut() = viewModelScope.launch { accounts.signOut() }.let {}
    fun deleteGoogleAccount(context: Context) = viewModelScope.launch { accounts.deleteAccount(context) }.let {}

    /**
     * Takes the wall clock, which the user can change, together with the monotonic clock and boot
     * count, so each reading carries both time sources.
     */
    fun now() = ClockReading(
        System.currentTimeMillis(),
        SystemClock.elapsedRealtime(),
        bootCount
    )

    /**
     * Any exception other than cancellation clears loading, sets loadError and ends the
     * collection, so recovering needs another call to load().
     */
    fun load() {
        observer?.cancel()
        observer = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, loadError = false)
            try {
                getApplication<TidyApplication>().initialization.await()
                repository.initialize()
                // Combining five flows yields the whole state, so objects can join as a sixth flow
                // that scopes it to the selected home.
                combine(
                    repository.tasks,
                    repository.wins,
                    repository.session,
                    repository.preferences,
                    repository.rooms
                ) { tasks, wins, session, preferences, rooms ->
                    loadUiState(tasks, wins, session, preferences, rooms)
                }.combine(repository.objects) { all, objects ->
                    filterUiState(all, objects)
                }.collect(TidyViewModelLoadCollector(this@TidyViewModel))
            } catch (error: Exception) {
                // Cancellation is rethrown so that when a second load() cancels this job, the old
                // job is not shown as a load error.
                if (error is CancellationException) throw error
                mutableState.value = mutableState.value.copy(loading = false, loadError = true)
            }
        }
    }

    /**
     * The busy check and set happen on the caller's thread before launching, so a second tap while
     * a write runs is ignored rather than queued; finally clears busy even when the block fails.
     */
    private fun action(block: suspend () -> Unit) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                getApplication<TidyApplication>().initialization.await()
                block()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Premium failures only trigger the premium prompt; every other failure shows the
                // generic save error.
                if (error is PremiumRequiredException) _premiumRequests.emit(Unit)
                else mutableMessages.emit(R.string.label_could_not_save_that_change_please_try_again)
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Today is derived from the wall clock; the undo receipt is cleared and reminders are rebuilt
     * from the newest preferences once the vacation change is stored.
     */
    fun vacation(active: Boolean) = action {
        val today = dayAt(now().epochMs)
        if (active) repository.startVacation(today) else repository.endVacation(today)
        _completionUndo.value = null
        Reminders.schedule(getApplication(), repository.preferences.first())
    }

    fun theme(value: String) = action { repository.setTheme(value) }
    fun checkChallenge(objectId: String, challengeId: String, itemId: String, checked: Boolean) = action {
        repository.checkChallenge(objectId, challengeId, itemId, checked)
    }
    fun resetChallenge(objectId: String, challengeId: String) = action {
        repository.resetChallenge(objectId, challengeId)
    }
    /**
     * Here and in the other writes, the saved callback runs only when the repository call returns
     * normally, so a failed save never runs it.
     */
    fun addObject(name: String, saved: () -> Unit) = action {
        repository.addObject(name)
        saved()
    }
    fun selectObject(id: String, saved: () -> Unit) = action {
        repository.selectObject(id)
        saved()
    }
    fun mascotAnimations(value: Boolean) = action { repository.setMascotAnimations(value) }
    fun onlyAvailable(value: Boolean) = action { repository.setOnlyAvailable(value) }
    fun secureScreen(value: Boolean) = action { repository.setSecureScreen(value) }
    fun displayName(value: String, saved: () -> Unit) = action {
        repository.setDisplayName(value)
        saved()
    }
    /**
     * clearLocalProfile returns the previous photo path, and that file is deleted on the IO
     * dispatcher only after the profile is cleared.
     */
    fun deleteLocalProfile(saved: () -> Unit) = action {
        val oldPhoto = repository.clearLocalProfile()
        withContext(Dispatchers.IO) { deleteManagedProfilePhoto(oldPhoto) }
        saved()
    }
    fun finishTutorial() = action { repository.finishTutorial() }
    fun finishWelcome() = action { repository.finishWelcome() }
    fun onboardingStep(step: Int, saved: () -> Unit) = action {
        repository.onboardingStep(step)
        saved()
    }
    fun onboardingProfile(name: String, saved: () -> Unit) = action {
        saveOnboardingProfile(name, saved)
    }
    fun onboardingRoom(icon: String, replay: Boolean, saved: (String) -> Unit) = action {
        saveOnboardingRoom(icon, replay, saved)
    }
    /**
     * During onboarding, adding the chosen tasks also records step 4 before saved runs.
     */
    fun addSelectedTasks(tasks: List<Task>, onboarding: Boolean, saved: () -> Unit) = action {
        repository.addTasks(tasks)
        if (onboarding) repository.onboardingStep(4)
        saved()
    }
    fun finishOnboarding(saved: () -> Unit) = action {
        repository.finishOnboarding()
        saved()
    }
    fun profilePhoto(uri: Uri) = action {
        val newPhoto = withContext(Dispatchers.IO) { profilePhotoPath(uri) }
        // The old path is read from the current UI state before the new one is stored, so it still
        // names the file being replaced.
        val oldPhoto = state.value.preferences.photoPath
        // An unreadable image throws here and is reported as the save failure. The old photo is
        // deleted only after the new path is stored.
        repository.setPhotoPath(newPhoto)
        if (oldPhoto.isNotBlank()) withContext(Dispatchers.IO) {
            deleteOldProfilePhoto(oldPhoto)
        }
    }
    fun clearProfilePhoto() = action {
        val oldPhoto = state.value.preferences.photoPath
        repository.setPhotoPath("")
        if (oldPhoto.isNotBlank()) withContext(Dispatchers.IO) { deleteOldProfilePhoto(oldPhoto) }
    }

    /**
     * completeWithUndo may return null, in which case neither the callback runs nor a receipt is
     * stored.
     */
    fun complete(id: String, completed: () -> Unit = {}) = action {
        repository.completeWithUndo(id, now())?.let { receipt ->
            completed()
            _completionUndo.value = receipt
        }
    }

    /**
     * Clears only if this receipt is still the current one, so dismissing a stale snackbar does
     * not erase a newer completion's receipt.
     */
    fun dismissCompletionUndo(receipt: CompletionUndo) {
        _completionUndo.compareAndSet(receipt, null)
    }

    /**
     * Waits for any running write to finish, so the undo is not dropped by action's busy check,
     * then confirms the receipt is still current before undoing.
     */
    fun undoCompletion(receipt: CompletionUndo) = viewModelScope.launch {
        busy.first { !it }
        if (_completionUndo.value != receipt) return@launch
        action {
            _completionUndo.value = null
            finishUndoCompletion(receipt)
            Reminders.schedule(getApplication(), repository.preferences.first())
            TimerCleanup.cancel(getApplication())
        }
    }

    fun addTask(
        title: String,
        room: String,
        minutes: Int,
        effort: Int,
        frequency: Int,
        afterTaskId: String?,
        delayDays: Int,
        saved: () -> Unit
    ) = action {
        repository.addTask(title, room, minutes, effort, frequency, afterTaskId, delayDays)
        saved()
        mutableMessages.emit(R.string.label_a_little_task_added_to_your_space)
    }

    fun updateTaskDetails(id: String, edit: TaskDetailsEdit, saved: () -> Unit) = action {
        repository.updateTaskDetails(id, edit)
        saved()
    }
    fun deleteTask(id: String) = action { repository.deleteTask(id) }
    /**
     * Timers are cancelled after a room is deleted, before deleted runs.
     */
    fun deleteRoom(id: String, deleted: () -> Unit) = action {
        repository.deleteRoom(id)
        TimerCleanup.cancel(getApplication())
        deleted()
    }

    /**
     * saved receives the string that addRoom returns, and the room_added message follows.
     */
    fun addRoom(icon: String, saved: (String) -> Unit) = action {
        saved(repository.addRoom(icon))
        mutableMessages.emit(R.string.room_added)
    }

    fun backupFolder(uri: Uri?) = action {
        // MainActivity has already persisted the grant; a null uri clears the folder.
        withContext(Dispatchers.IO) { backups.folder(uri) }
    }

    /**
     * Emits directly instead of through action, so the message shows even while a write is busy.
     */
    fun backupPermissionError() = viewModelScope.launch {
        mutableMessages.emit(R.string.backup_failure)
    }

    fun backupNow() = backupAction(R.string.backup_saved) { backups.snapshot(true) }

    /**
     * After a restore, timers are cancelled and reminders rescheduled; reschedule runs in its own
     * coroutine, so a scheduling failure shows its own message and does not turn the restore into
     * a failure.
     */
    fun restoreLocal(name: String) = backupAction(R.string.local_restore_done) {
        backups.restore(name)
        TimerCleanup.cancel(getApplication())
        reschedule()
    }

    /**
     * The inner catch turns any failure of the block into backup_failure instead of the generic
     * save message, while action still supplies the busy guard and initialization wait.
     */
    private fun backupAction(success: Int, block: suspend () -> Unit) = action {
        try {
            withContext(Dispatchers.IO) { block() }
            mutableMessages.emit(success)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            mutableMessages.emit(R.string.backup_failure)
        }
    }

    fun reminder(slot: ReminderSlot, enabled: Boolean, hour: Int, minute: Int) = action {
        repository.setReminder(slot, enabled, hour, minute)
        Reminders.schedule(getApplication(), repository.preferences.first(), slot)
    }

    /**
     * Not routed through action, so it runs even while busy and does not wait for initialization;
     * a failure shows the reminder settings message.
     */
    fun reschedule() = viewModelScope.launch {
        try {
            Reminders.schedule(getApplication(), repository.preferences.first())
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            mutableMessages.emit(R.string.label_reminders_could_not_be_scheduled_check_your_settings)
        }
    }

    /**
     * The text is built and then written, both on the IO dispatcher; a failure in either falls
     * through to action's generic save message.
     */
    fun exportBackup(write: (String) -> Unit) = action {
        val text = withContext(Dispatchers.IO) {
            exportBackupText()
        }
        withContext(Dispatchers.IO) { write(text) }
        mutableMessages.emit(R.string.label_your_backup_is_saved)
    }

    /**
     * Timers are cancelled and reminders rescheduled only after the import succeeds; any failure
     * in reading or importing shows the restore error instead.
     */
    fun importBackup(read: () -> InputStream?) = action {
        try {
            withContext(Dispatchers.IO) {
                importBackupFile(read)
            }
            TimerCleanup.cancel(getApplication())
            reschedule()
            mutableMessages.emit(R.string.label_welcome_back_your_progress_is_restored)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            mutableMessages.emit(R.string.label_could_not_restore_this_backup_choose_an_original_tidy_json_file_under_5_mb)
        }
    }
}
