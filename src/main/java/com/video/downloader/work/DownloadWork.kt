package com.video.downloader.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.video.downloader.VideoDownloaderApplication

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
            if (key != null) {
                it.appComponent.getMediaInfo(key)?.let { info ->
                    if (!it.appComponent.isDownloading(info)) {
                        it.appComponent.download(info, false)
                    }
                }
            }

        }

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
