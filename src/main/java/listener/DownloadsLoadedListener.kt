/*
 * Once the library finishes loading, restarts downloads that were pending when the app last
 * stopped. It skips keys with no media record, finished downloads and those already running.
 */
package listener

import app.download.DownloadManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Runs once the library is loaded (initTask): the downloads whose keys are still pending, not
 * completed and without a live task are started again.
 */
class DownloadsLoadedListener(private val downloadManager: DownloadManager) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        // A failed load, or one that reports false, resumes nothing.
        if (!task.isSuccessful || task.result != true) {
            return
        }
        // Iterates over a copy, so the loop is unaffected if pendingKeys changes while downloads
        // start.
        for (key in ArrayList(downloadManager.pendingKeys)) {
            val mediaInfo = downloadManager.findMediaInfo(key) ?: continue
            if (!mediaInfo.isDownloaded() && downloadManager.getDownloadTask(mediaInfo) == null) {
                downloadManager.startDownload(mediaInfo, false)
            }
        }
    }
}
