/*
 * Serves MediaStore-style URIs from an in-memory table that insert fills, tying each new numeric
 * id to a real file and its MIME type; every other call finds that pair through the id ending the
 * URI. All table access holds the provider's monitor, row() included. An unknown id gives query an
 * empty cursor, update and delete 0, getType null and openFile a FileNotFoundException.
 */
package testsupport

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Stands for the system's MediaStore (authority "media"), which Robolectric lacks: an insert
 * creates the file RELATIVE_PATH/DISPLAY_NAME (numbered when taken) under the external storage folder, and the returned
 * content URI opens, measures (_size, _data, _display_name), renames (a DISPLAY_NAME update, refused
 * with 0 when the name is taken in its folder) and deletes that file.
 */
class MediaStoreStandIn : ContentProvider() {
    private val rows = HashMap<Long, Pair<File, String>>()
    /**
     * Only grows, so an id freed by delete is never handed out again.
     */
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = File(Environment.getExternalStorageDirectory(), values?.getAsString(MediaColumns.RELATIVE_PATH) ?: "")
        dir.mkdirs()
        // Without DISPLAY_NAME the name takes the id this insert will get, e.g. media3 for the
        // third insert.
        val name = values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "media$nextId"
        var file = File(dir, name)
        // As the MediaStore does, a name already taken gets a number.
        var n = 1
        // Example: with clip.mp4 and clip (1).mp4 taken, a new clip.mp4 becomes clip (2).mp4.
        while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} (${n++}).${name.substringAfterLast('.')}")
        file.createNewFile()
        // A missing MIME_TYPE is kept as an empty string, so getType then gives "" rather than
        // null.
        rows[nextId] = Pair(file, values?.getAsString(MediaColumns.MIME_TYPE) ?: "")
        return ContentUris.withAppendedId(uri, nextId++)
    }

    /**
     * parseId throws on a last segment that is no number; that becomes -1, which no row has since
     * ids start at 1.
     */
    @Synchronized
    private fun row(uri: Uri) = rows[runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (file, mime) = row(uri) ?: return MatrixCursor(projection ?: arrayOf())
        val all = mapOf(MediaColumns.SIZE to file.length(), MediaColumns.DATA to file.path,
            MediaColumns.DISPLAY_NAME to file.name, MediaColumns.MIME_TYPE to mime)
        val columns = projection ?: all.keys.toTypedArray()
        return MatrixCursor(columns).apply { addRow(columns.map { all[it] }) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (file, _) = row(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (file, _) = row(uri) ?: return 0
        rows.remove(ContentUris.parseId(uri))
        file.delete()
        return 1
    }

    override fun getType(uri: Uri) = row(uri)?.second

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (file, mime) = row(uri) ?: return 0
        val target = File(file.parentFile, values?.getAsString(MediaColumns.DISPLAY_NAME) ?: return 0)
        // Checking exists first keeps a rename from replacing another file, since File.renameTo
        // can overwrite on some systems.
        if (target.exists() || !file.renameTo(target)) return 0
        // Same id and MIME type, so the URI keeps working under the new name.
        rows[ContentUris.parseId(uri)] = Pair(target, mime)
        return 1
    }
}
