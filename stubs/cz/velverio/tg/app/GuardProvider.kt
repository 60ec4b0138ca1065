// A stand-in for the settings provider of the host app, cz.velverio.tg.app (another program, not written here):
// key/val rows held in memory, served at content://cz.velverio.tg.app.GuardProvider.
package cz.velverio.tg.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class GuardProvider : ContentProvider() {

    private val rows = ArrayList<Array<Any?>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(arrayOf(values?.getAsString("key"), values?.getAsString("val")))
        return uri
    }

    // every row, in the order inserted
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("key", "val")).apply { rows.forEach { addRow(it) } }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
