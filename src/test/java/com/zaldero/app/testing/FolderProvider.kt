/*
 * Stands in for a document provider under Robolectric: its call handler makes each created
 * document writable as a file in the cache folder "folder". The handler reads the parent tree URI
 * and display name from the extras, builds the document URI under that tree, and registers an
 * output-stream supplier for it on the shadow content resolver. It returns the new URI in the
 * "uri" key. Every other provider operation returns null or 0.
 */
package com.zaldero.app.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the document provider behind the folder the user picks: each document created
 * under the tree is written to the app's cache folder "folder".
 */
class FolderProvider : ContentProvider() {
    /**
     * Built again on each access, and mkdirs makes sure the folder exists before any file is
     * opened in it.
     */
    private val folder get() = File(context!!.cacheDir, "folder").apply { mkdirs() }
    override fun onCreate() = true
    /**
     * Expects the parent URI under "uri" and a display name; either one missing makes the !!
     * throw.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION") val parent = extras!!.getParcelable<Uri>("uri")!!
        val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
        val document = DocumentsContract.buildDocumentUriUsingTree(parent, name)
        // Writes to the new document URI go to folder/name, so a test can read what the app saved.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(document) { File(folder, name).outputStream() }
        return Bundle().apply { putParcelable("uri", document) }
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Tests register the provider under this authority and build their tree URIs with it.
         */
        const val AUTHORITY = "com.zaldero.app.test.folder"
    }
}
