/*
 * Handles a retry tap on a download notification. It reads the notification tag and id from the
 * intent, cancels that notification, and then retries the matching download. The tag also serves
 * as the key passed to findMediaInfo. The retry waits until the download manager's init task
 * completes with true. At that point an existing task for the media is retried, or a new download
 * is started.
 */
package com.video.downloader.noti5

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.video.downloader.VideoDownloaderApplication

class RetryBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        TimberX.d(
            "RetryBroadcastReceiver onReceive ${
                intent?.getStringExtra(
                    "android.intent.extra.NOTIFICATION_TAG"
                )
            } , ${
                intent?.getIntExtra(
                    "android.intent.extra.NOTIFICATION_ID",
                    -1
                )
            }"
        )

        if (context == null || intent == null) {
            return
        }

        try {

            val tag = intent.getStringExtra("android.intent.extra.NOTIFICATION_TAG")
            val id = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", -1)

            // For example, a missing id extra defaults to -1 and an id of 0 also fails the check,
            // so the notification is left as is and nothing is retried.
            if (tag.isNullOrEmpty() || id <= 0) {
                return
            }

            val notificationManagerCompat = NotificationManagerCompat.from(context)

            // clear notification
            notificationManagerCompat.cancel(tag, id)

            // retry
            val downloadManager = VideoDownloaderApplication.getInstance().downloadManager

            // The listener is attached to the init task so the retry only runs after the manager
            // has finished setting up; a Play services Task that has already completed calls a
            // newly added listener straight away.
            OnCompleteListener<Boolean>({ task: Task<Boolean> ->
                if (task.isComplete) {
                    val result = task.result
                    if (result) {
                        val mediaInfo = downloadManager.findMediaInfo(tag)
                        if (mediaInfo != null) {
                            // Tasks are looked up by the media's key: a live task is retried in
                            // place, otherwise startDownload creates a new one.
                            val taskMedia = downloadManager.taskMap[mediaInfo.key]
                            if (taskMedia != null) {
                                taskMedia.retry()
                            } else {
                                downloadManager.startDownload(mediaInfo, false)
                            }
                        }
                    }
                }

            })
                .let { downloadManager.initTask.getTask().addOnCompleteListener(it) }

        } catch (t: Throwable) {
            // do nothing
        }
    }
}
