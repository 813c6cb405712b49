package com.zaldero.app.data

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.test.ext.junit.runners.AndroidJUnit4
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
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AutomaticBackupsTest {
    private val app = initializedApp()
    private val repository = app.repository
    private val backups = app.backups

    private suspend fun copiesReach(count: Int) =
        withTimeout(20_000) { backups.state.first { it.copies.size >= count || it.error } }.also { assertFalse(it.error) }.copies

    @Test
    fun changeWritesBackupAndBackUpNowAddsOneAndSevenAreKept() = runBlocking<Unit> {
        repository.addObject("Home")
        val first = copiesReach(1).single()
        assertTrue(File(app.noBackupFilesDir, "automatic-backups/${first.name}").readText().contains("\"Home\""))
        backups.snapshot(true)
        assertEquals(2, backups.state.value.copies.size)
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
        backups.restore(saved.name)
        assertTrue(repository.rooms.first().isEmpty())
        assertEquals(listOf("Home"), repository.objects.first().map { it.name })
    }

    @Test
    fun backupFolderGetsEachNewBackupUntilCleared() = runBlocking<Unit> {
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
        backups.folder(null)
        backups.snapshot(true)
        assertFalse(backups.state.value.externalFolder)
        assertEquals(2, folder.list()!!.size)
    }

    /** Stands in for the document provider behind the tree the user picks. */
    class FolderProvider : ContentProvider() {
        private val folder get() = File(context!!.cacheDir, "folder").apply { mkdirs() }
        override fun onCreate() = true
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            @Suppress("DEPRECATION") val parent = extras!!.getParcelable<Uri>("uri")!!
            val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
            val document = DocumentsContract.buildDocumentUriUsingTree(parent, name)
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(document) { File(folder, name).outputStream() }
            return Bundle().apply { putParcelable("uri", document) }
        }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        const val AUTHORITY = "com.zaldero.app.test.documents"
    }
}
