/*
 * Bridges the insert future to the in-memory library and the start of the download.
 */
package app.download

import app.model.MediaInfo
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs once the new row is inserted: the media joins the library (so findMediaInfo finds it) and
 * its download task starts. A failed insert starts nothing.
 */
class StartDownloadListener(
    private val future: ListenableFuture<*>,
    private val downloadManager: DownloadManager,
    private val mediaInfo: MediaInfo,
    private val allowMobileData: Boolean
) : Runnable {
    override fun run() {
        try {
            // get only reports the insert's outcome here: it throws when the insert failed, which
            // ends the run.
            future.get()
        } catch (e: Exception) {
            return
        }
        val allMedia = downloadManager.allMediaLiveData.value ?: ArrayList()
        // Inserted at index 0 so the newest download heads the list; the list is then set again to
        // notify observers.
        allMedia.add(0, mediaInfo)
        downloadManager.allMediaLiveData.value = allMedia
        downloadManager.startTask(mediaInfo, allowMobileData)
    }
}
