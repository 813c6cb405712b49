/*
 * Keeps rolling JSON backups of the repository's data in a folder excluded from system backup, and
 * can also copy each one into a document tree the user picked. start() combines five repository
 * flows, ignores them while the object list is empty, waits 700 ms for changes to settle, then
 * calls snapshot() through snapshotSafely(). snapshot() holds a mutex, skips content equal to
 * lastContent unless forced, writes atomically, prunes old copies and refreshes state. folder()
 * and resetForDebugInstall() clear lastContent so the next snapshot always writes.
 */
package com.zaldero.app.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import com.zaldero.app.BuildConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.io.readText

class AutomaticBackups(
    private val context: Context,
    private val repository: TidyRepository,
) {
    private val directory = File(context.noBackupFilesDir, "automatic-backups")
    private val settings = context.getSharedPreferences("backup-location", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var lastContent: String? = null
    private val mutableState = MutableStateFlow(BackupState())
    val state: StateFlow<BackupState> = mutableState.asStateFlow()
    /**
     * copies(), pruning and restore() only touch names matching this pattern, so the digits can be
     * parsed as the timestamp.
     */
    private val filename = Regex("homely-[0-9]+\\.json")

    /**
     * Newest first, so firstOrNull() is the latest copy and drop(keep) leaves the newest seven.
     */
    private fun copies(): List<SavedBackup> = directory.listFiles().orEmpty()
        .filter { it.isFile && it.name.matches(filename) }
        .map { SavedBackup(it.name, it.name.removePrefix("homely-").removeSuffix(".json").toLong()) }
        .sortedByDescending { it.at }

    private fun publish(error: Boolean = false) {
        // State is rebuilt from the directory listing each time; the folder flag only reflects
        // whether the preference exists.
        mutableState.value = BackupState(copies(), settings.contains("folder"), error)
    }

    fun resetForDebugInstall() {
        // Throws IllegalStateException in non-debug builds before anything is deleted.
        check(BuildConfig.DEBUG)
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.name.matches(filename) }
            .forEach { it.delete() }
        settings.edit().clear().commit()
        // Forces the next snapshot to write even if the data is unchanged.
        lastContent = null
        publish()
    }

    @OptIn(FlowPreview::class)
    fun start() {
        scope.launch {
            publish()
            combine(
                repository.rooms,
                repository.tasks,
                repository.wins,
                repository.preferences,
                repository.objects,
            ) { rooms, tasks, wins, preferences, objects ->
                // No backup is taken while the object list is empty.
                if (objects.isEmpty()) null else listOf(rooms, tasks, wins, preferences, objects)
            }
                .filterNotNull()
                .distinctUntilChanged()
                .debounce(700)
                .catch { publish(error = true) }
                .collect { snapshotSafely() }
        }
    }

    private suspend fun snapshotSafely() {
        try {
            snapshot()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so cancelling the scope still stops collection; other
            // failures only raise the error flag.
            throw error
        } catch (_: Exception) {
            publish(error = true)
        }
    }

    suspend fun snapshot(force: Boolean = false, external: Boolean = true) {
        lock.withLock {
            val data = repository.exportBackup()
            // Data over 5,000,000 UTF-8 bytes fails before anything is written.
            require(data.toByteArray(Charsets.UTF_8).size <= maximum)
            // lastContent is only set at the end, so a failed write or external copy means the
            // same data is retried next time.
            if (!force && data == lastContent) return
            check(directory.isDirectory || directory.mkdirs())

            // File names stay unique and increasing even if the clock goes back.
            val current = System.currentTimeMillis()
            val latest = copies().firstOrNull()?.at ?: 0L
            // For example, a clock reading of 1000 with a latest copy at 1500 gives
            // homely-1501.json.
            val name = "homely-${maxOf(current, latest + 1)}.json"
            val file = AtomicFile(File(directory, name))
            val stream = file.startWrite()
            try {
                stream.write(data.toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial file and leaves other copies as they were.
                file.failWrite(stream)
                throw error
            }

            // After adding one copy there are at most eight, so this removes the oldest.
            copies().drop(keep).forEach { File(directory, it.name).delete() }
            publish()

            val folder = settings.getString("folder", null)
            if (folder != null && external) {
                val uri = Uri.parse(folder)
                // Turns the stored tree URI into the URI of its root document, where the new file
                // is created.
                val root = DocumentsContract.buildDocumentUriUsingTree(
                    uri,
                    DocumentsContract.getTreeDocumentId(uri),
                )
                val document = requireNotNull(
                    DocumentsContract.createDocument(
                        context.contentResolver,
                        root,
                        "application/json",
                        name,
                    )
                )
                // Mode "wt" truncates the stream before writing.
                requireNotNull(context.contentResolver.openOutputStream(document, "wt")).use { output ->
                    output.write(data.toByteArray(Charsets.UTF_8))
                }
            }

            lastContent = data
            publish()
        }
    }

    suspend fun folder(uri: Uri?) {
        if (uri == null) {
            settings.edit().remove("folder").apply()
        } else {
            settings.edit().putString("folder", uri.toString()).apply()
        }
        // Clearing lastContent makes the following snapshot write a copy and mirror it into the
        // new folder even if the data is unchanged.
        lastContent = null
        publish()
        snapshotSafely()
    }

    suspend fun restore(name: String) {
        require(name.matches(filename))
        val source = File(directory, name)
        // Empty files and files over the size limit are rejected.
        require(source.length() in 1L..maximum)
        // The data is read before the snapshot because pruning in snapshot() may delete this
        // source file.
        val data = source.readText(Charsets.UTF_8)
        // Forced, local-only copy of the current data so that the import can be undone.
        snapshot(force = true, external = false)
        repository.importBackup(data)
    }

    companion object {
        private const val keep = 7
        private const val maximum = 5_000_000
    }
}
