/*
 * Renames a downloaded file and saves the new name. run picks the method by uri scheme, and
 * updateMediaInfos stores the row only after the rename has succeeded.
 */
package app.rename

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import app.download.DownloadManager
import app.model.MediaInfo
import java.io.File

/**
 * Renames the media's file to newFileName: a content uri through its DISPLAY_NAME, a file uri on
 * disk. On success the title and uri are updated and the row saved, and the callback gets the
 * media; otherwise it gets null and an error code ("FILE_NAME_EXISTS" or "FILE_RENAME_FAILED").
 * The callback runs on the main thread.
 */
class RenameMediaTask(
    private val mediaInfo: MediaInfo,
    private val downloadManager: DownloadManager,
    private val newFileName: String,
    private val callback: (MediaInfo?, String?) -> Unit
) : Runnable {
    override fun run() {
        // Stays null on every failure; a non-null value means the rename happened and is the uri
        // to store.
        var newUri: String? = null
        var error = "FILE_RENAME_FAILED"
        try {
            val uri = Uri.parse(mediaInfo.uri)
            if (DownloadManager.isFileScheme(uri)) {
                // The new file stays in the same folder, e.g. /x/a.mp4 renamed to b.mp4 becomes
                // /x/b.mp4.
                val file = File(uri.path!!)
                val target = File(file.parentFile, newFileName)
                if (target.exists()) {
                    error = "FILE_NAME_EXISTS"
                } else if (file.renameTo(target)) {
                    newUri = Uri.fromFile(target).toString()
                }
            } else {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName)
                // update returns the number of rows changed; the content uri still names the same
                // item, so it is stored unchanged.
                if (downloadManager.appContext.contentResolver.update(uri, values, null, null) > 0) {
                    newUri = mediaInfo.uri
                }
            }
        } catch (e: Exception) {
        }
        // error is FILE_NAME_EXISTS only when the target already existed; every other failure,
        // thrown exceptions included, reports FILE_RENAME_FAILED.
        if (newUri == null) {
            downloadManager.callbackExecutor.execute { callback(null, error) }
            return
        }
        mediaInfo.title = newFileName
        mediaInfo.uri = newUri
        // The callback reports failure when no row changes, even though the file already carries
        // its new name.
        downloadManager.updateMediaInfos(listOf(mediaInfo)) { rowsAffected ->
            if (rowsAffected > 0) callback(mediaInfo, null) else callback(null, "FILE_RENAME_FAILED")
        }
    }
}
