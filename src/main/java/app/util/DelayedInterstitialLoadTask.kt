/*
 * Runs one of four posted jobs, chosen by kind. first and second hold untyped arguments that run
 * casts back, so each kind works only with the objects its own constructor stores.
 */
package app.util

import android.app.Activity
import android.view.View
import android.widget.TextView
import ads.max.MaxAdsManager
import app.download.DownloadManager
import app.model.MediaInfo
import app.util2.formatDuration
import com.google.common.util.concurrent.ListenableFuture

/**
 * One runnable for several callers; the constructor used decides the body (as in
 * CallbackAdapter): kind 0 fills the library from the loaded rows and completes initTask, kind 1
 * drops deleted media from the library and deletes their files, kind 2 shows a media's duration in
 * a TextView, kind 3 asks the ads manager to load an interstitial again.
 */
class DelayedInterstitialLoadTask private constructor(
    private val kind: Int,
    private val first: Any,
    private val second: Any
) : Runnable {

    constructor(future: ListenableFuture<List<MediaInfo>>, downloadManager: DownloadManager) : this(0, future, downloadManager)

    constructor(mediaInfos: List<MediaInfo>, downloadManager: DownloadManager) : this(1, mediaInfos, downloadManager)

    constructor(view: View, mediaInfo: MediaInfo) : this(2, view, mediaInfo)

    constructor(manager: MaxAdsManager, activity: Activity) : this(3, manager, activity)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val future = first as ListenableFuture<List<MediaInfo>>
                val downloadManager = second as DownloadManager
                // A failed load leaves the library empty and completes initTask with false.
                try {
                    // Copied into an ArrayList so the library list can be changed in place later;
                    // get waits if the load has not finished yet.
                    downloadManager.allMediaLiveData.value = ArrayList(future.get())
                    // trySetResult leaves an already completed initTask unchanged instead of
                    // throwing.
                    downloadManager.initTask.trySetResult(true)
                } catch (e: Exception) {
                    downloadManager.initTask.trySetResult(false)
                }
            }
            1 -> {
                val mediaInfos = first as List<MediaInfo>
                val downloadManager = second as DownloadManager
                val allMedia = downloadManager.allMediaLiveData.value
                for (mediaInfo in mediaInfos) {
                    // remove matches by data class equality over all constructor fields, so a
                    // library entry that differs in any field, such as downloaded, stays in the
                    // list.
                    allMedia?.remove(mediaInfo)
                    // This runs even when the library has no value.
                    downloadManager.deleteMedia(mediaInfo)
                }
                // The same list is set again so that observers redraw.
                downloadManager.allMediaLiveData.value = allMedia
            }
            // Uses the stored duration; no file is read.
            2 -> (first as TextView).text = formatDuration((second as MediaInfo).duration)
            else -> (first as MaxAdsManager).loadInterstitialAd(second as Activity)
        }
    }
}
