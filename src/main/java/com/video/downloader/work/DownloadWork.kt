package com.video.downloader.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.download.task.DownloadState
import com.google.android.gms.tasks.Tasks
import com.video.downloader.VideoDownloaderApplication
import kotlinx.coroutines.withContext

class DownloadWork(
    appContext: Context, params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Downloads the media found under input "key" unless it is already downloading. A missing key
     * or unknown media does nothing. Success is returned in every case, so the work is never
     * retried.
     */
    override suspend fun doWork(): Result {
        val key = inputData.getString("key")
        VideoDownloaderApplication.getInstance().let {
            // The library is loaded first (the work may start the process). The download manager
            // sets LiveData values, so it is called on the main thread.
            Tasks.await(it.downloadManager.initTask.task)
            if (key != null) withContext(it.appExecutors.dispatcher) {
                it.downloadManager.findMediaInfo(key)?.let { info ->
                    if (DownloadState.RUNNING != it.downloadManager.getDownloadTask(info)?.state) {
                        it.downloadManager.startDownload(info, false)
                    }
                }
            }

        }

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
