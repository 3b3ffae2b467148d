package uts.sdk.modules.lemonFilePicker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/**
 * The picker's document provider: serves a file by its path. Its display name is the file's own,
 * or the URI's "name" parameter; a path with no file behind it has no row. It keeps each cursor
 * that it hands out, so a test can see that all are closed.
 */
class PickerDocumentProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME))
        val file = File(uri.path!!)
        // A missing file gives an empty cursor rather than null, so a caller sees zero rows.
        if (file.exists()) cursor.addRow(arrayOf(uri.getQueryParameter("name") ?: file.name))
        // Empty cursors are kept too, so the closing check covers every query.
        cursors += cursor
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "uts.sdk.modules.lemonFilePicker.documents"
        /**
         * This list is shared by all tests in one JVM, and register clears it.
         */
        val cursors = ArrayList<Cursor>()

        /**
         * Builder.path takes the decoded path, so uri.path gives it back unchanged for File.
         */
        fun uriFor(path: String): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(path).build()

        fun register() {
            cursors.clear()
            Robolectric.setupContentProvider(PickerDocumentProvider::class.java, AUTHORITY)
        }
    }
}
