/*
 * Compose UI tests of the backup screens under Privacy: export followed by import into a reset
 * install, import of a JSON file that is no backup, and choosing and then disconnecting a backup
 * folder. System pickers are never shown. The answer helpers send back a result for the activity
 * the screen started, with a file or tree URI whose streams are registered on the shadow content
 * resolver. FolderProvider takes the folder writes, and state is read from the model after each
 * step.
 */
package com.zaldero.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.testing.FolderProvider
import com.zaldero.app.testing.FolderProvider.Companion.AUTHORITY
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
class BackupScreenTest {
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    private val activity get() = composeRule.activity
    /**
     * A getter, so each use reads the model's latest state.
     */
    private val state get() = activity.model.state.value

    private fun text(id: Int) = activity.getString(id)

    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    /**
     * When the text is off screen, the first vertically scrollable node is scrolled until it
     * shows.
     */
    private fun tap(id: Int) {
        val text = text(id)
        if (!shown(text)) {
            composeRule.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .onFirst().performScrollToNode(hasText(text))
        }
        // When several clickable nodes carry the text, the last one is taken.
        val node = composeRule.onAllNodes(hasText(text) and hasClickAction()).onLast()
        // Scrolling may fail, for example for a node outside a scroll container, and that failure
        // is ignored.
        runCatching { node.performScrollTo() }
        // By its click action, not a touch: a snackbar may cover the node's centre.
        node.performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitForIdle()
    }

    private fun openPrivacy() {
        // The profile tab is found by its text and its click action.
        composeRule.onNode(hasText(text(R.string.profile_tab)) and hasClickAction()).performClick()
        tap(R.string.settings_privacy)
    }

    /** Answers the system picker the screen just started with this file. */
    private fun answer(file: File) {
        // Registered streams make the content resolver read and write this file for its URI, for
        // both export and import.
        val uri = Uri.fromFile(file)
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        answer(uri)
    }

    /** Answers the system picker the screen just started. */
    private fun answer(uri: Uri) {
        val shadow = shadowOf(activity)
        // Sends RESULT_OK with the URI back for the last activity started for a result, on the UI
        // thread.
        composeRule.runOnUiThread { shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        composeRule.waitForIdle()
    }

    private fun import(file: File) {
        tap(R.string.label_import)
        // The choose button is the one inside the dialog, not any other node with the same text.
        composeRule.onNode(hasText(text(R.string.label_choose_backup)) and hasAnyAncestor(isDialog())).performClick()
        answer(file)
    }

    @Test
    fun exportThenImportIntoFreshInstall() {
        composeRule.finishIntro(icon = "bathroom", name = "Sam")
        // Room ids in order and the set of task ids from the first intro, to be compared after the
        // import.
        val rooms = state.rooms.map { it.id }
        val tasks = state.tasks.map { it.id }.toSet()
        openPrivacy()
        tap(R.string.label_export)
        val file = File(activity.cacheDir, "export.json")
        answer(file)
        waitFor { shown(text(R.string.label_your_backup_is_saved)) }
        // The exported file is JSON text that holds the room icon "bathroom" and the name "Sam".
        assertTrue(file.readText().let { it.startsWith("{") && "\"bathroom\"" in it && "\"Sam\"" in it })

        // Resetting the data sends the model back to a new install with no tasks.
        runBlocking { activity.model.repository.resetForDebugInstall(System.nanoTime()) }
        waitFor { !state.preferences.welcomeSeen && state.tasks.isEmpty() }
        // A different intro (kitchen, Kim), so only a working import can bring back Sam's rooms
        // and tasks.
        composeRule.finishIntro(icon = "kitchen", name = "Kim")
        openPrivacy()
        import(file)
        waitFor { shown(text(R.string.label_welcome_back_your_progress_is_restored)) }
        // Rooms must come back in the same order, while tasks are compared as a set.
        assertEquals(rooms, state.rooms.map { it.id })
        assertEquals(tasks, state.tasks.map { it.id }.toSet())
        assertEquals("Sam", state.preferences.displayName)
    }

    @Test
    fun importOfNoBackupChangesNothing() {
        composeRule.finishIntro()
        val before = state.tasks to state.rooms
        // Valid JSON that has no backup content, so the import must fail with the restore error.
        val file = File(activity.cacheDir, "notes.json").apply { writeText("{\"notes\": \"not a backup\"}") }
        openPrivacy()
        import(file)
        waitFor { shown(text(R.string.label_could_not_restore_this_backup_choose_an_original_tidy_json_file_under_5_mb)) }
        // The failed import leaves both tasks and rooms exactly as they were.
        assertEquals(before, state.tasks to state.rooms)
    }

    @Test
    fun chooseBackupFolderAndClearIt() {
        // Registers FolderProvider so the tree URI below resolves to it.
        Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY)
        val folder = File(activity.cacheDir, "folder")
        composeRule.finishIntro()
        // The intro's automatic copy is taken first, so it can't also land in the folder.
        val backups = File(activity.noBackupFilesDir, "automatic-backups")
        // Waits until the first automatic copy on disk holds the same text as a fresh export.
        waitFor { activity.model.backupState.value.copies.firstOrNull()?.let { File(backups, it.name).readText() } == runBlocking { activity.model.repository.exportBackup() } }
        openPrivacy()
        tap(R.string.backup_choose_folder)
        // The tree URI that answer sends back as the folder the user picked.
        val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        answer(tree)
        // The model drops a tap while busy, so the folder's action has to end first.
        waitFor { shown(text(R.string.backup_external)) && folder.listFiles()?.any { "\"kitchen\"" in it.readText() } == true && !activity.model.busy.value }
        // The folder receives exactly one file, and the app keeps a persisted permission for the
        // tree.
        assertEquals(1, folder.list()!!.size)
        assertEquals(listOf(tree), activity.contentResolver.persistedUriPermissions.map { it.uri })
        // Disconnecting clears externalFolder and removes the external-backup text from the
        // screen.
        tap(R.string.backup_disconnect)
        waitFor { !activity.model.backupState.value.externalFolder && !shown(text(R.string.backup_external)) }
    }
}
