/*
 * Finishes a database update of media rows: run waits on the update's future, patches the changed
 * items into the download manager's two lists and then reports the row count. Items are matched by
 * key, so an item missing from a list is skipped, not added.
 */
package app.listener

import app.download.DownloadManager
import app.model.MediaInfo
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs when a row update finishes: the updated media replace their entries (same key) in the
 * library and the Home list, both lists are set again so observers redraw, then the callback gets
 * the number of rows changed (0 when the update failed).
 */
class MediaInfosUpdateListener(
    private val future: ListenableFuture<Int>,
    private val mediaInfos: List<MediaInfo>,
    private val downloadManager: DownloadManager,
    private val callback: ((rowsAffected: Int) -> Unit)?
) : Runnable {
    override fun run() {
        val rows = try {
            // get blocks until the update has finished; any exception it throws, such as
            // ExecutionException, counts as 0 rows.
            future.get()
        } catch (e: Exception) {
            0
        }
        if (rows > 0) {
            // A list with no value is left alone. For example, key "a.mp4" at index 2 of the
            // library is replaced in place at index 2.
            for (liveData in listOf(downloadManager.allMediaLiveData, downloadManager.mediaListLiveData)) {
                val list = liveData.value ?: continue
                for (mediaInfo in mediaInfos) {
                    val index = list.indexOfFirst { it.key == mediaInfo.key }
                    if (index >= 0) {
                        list[index] = mediaInfo
                    }
                }
                liveData.value = list
            }
        }
        callback?.invoke(rows)
    }
}
