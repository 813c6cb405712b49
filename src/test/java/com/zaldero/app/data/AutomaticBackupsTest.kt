/*
 * Exercises the app's automatic backups, which write copies of the repository's data under
 * noBackupFilesDir/automatic-backups and publish the list of copies and an error flag through
 * backups.state. Each test makes a repository change, waits for the background copy with
 * copiesReach, then calls snapshot, restore or folder and checks the resulting files and state.
 */
package com.zaldero.app.data

import android.provider.DocumentsContract
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.testing.FolderProvider
import com.zaldero.app.testing.FolderProvider.Companion.AUTHORITY
import com.zaldero.app.testing.initializedApp
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class AutomaticBackupsTest {
    private val app = initializedApp()
    private val repository = app.repository
    private val backups = app.backups

    /**
     * Waits up to 20 seconds for at least count copies or an error, fails the test on an error,
     * and returns the copies.
     */
    private suspend fun copiesReach(count: Int) =
        withTimeout(20_000) { backups.state.first { it.copies.size >= count || it.error } }.also { assertFalse(it.error) }.copies

    @Test
    fun changeWritesBackupAndBackUpNowAddsOneAndSevenAreKept() = runBlocking<Unit> {
        repository.addObject("Home")
        val first = copiesReach(1).single()
        assertTrue(File(app.noBackupFilesDir, "automatic-backups/${first.name}").readText().contains("\"Home\""))
        backups.snapshot(true)
        assertEquals(2, backups.state.value.copies.size)
        // One automatic copy, one manual copy and six more make eight, of which seven are kept and
        // the first is dropped.
        repeat(6) { backups.snapshot(true) }
        val kept = backups.state.value.copies
        assertEquals(7, kept.size)
        assertFalse(first in kept)
    }

    @Test
    fun restoreOneOfThem() = runBlocking<Unit> {
        repository.addObject("Home")
        val saved = copiesReach(1).single()
        repository.addRoom("kitchen")
        copiesReach(2)
        // Restoring the copy taken before the room was added brings the data back to just the
        // home.
        backups.restore(saved.name)
        assertTrue(repository.rooms.first().isEmpty())
        assertEquals(listOf("Home"), repository.objects.first().map { it.name })
    }

    @Test
    fun backupFolderGetsEachNewBackupUntilCleared() = runBlocking<Unit> {
        // Registers the test document provider whose tree the backup folder points at; the test
        // reads that provider's files back from the cache folder below.
        Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY)
        val folder = File(app.cacheDir, "folder")
        repository.addObject("Home")
        copiesReach(1)
        backups.folder(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"))
        assertEquals(listOf(true, false), backups.state.value.let { listOf(it.externalFolder, it.error) })
        assertEquals(1, folder.list()!!.size)
        repository.addRoom("kitchen")
        withTimeout(20_000) { while (folder.list()!!.size < 2) delay(20) }
        assertEquals(1, folder.listFiles()!!.count { it.readText().contains("\"kitchen\"") })
        // Clearing the folder stops external copies, so a further snapshot leaves its two files
        // unchanged.
        backups.folder(null)
        backups.snapshot(true)
        assertFalse(backups.state.value.externalFolder)
        assertEquals(2, folder.list()!!.size)
    }
}
