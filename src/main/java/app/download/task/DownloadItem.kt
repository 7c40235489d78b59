package app.download.task

import android.net.Uri
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask

/**
 * One OkDownload task, which waits for Wi-Fi when wifiRequired is set.
 */
class DownloadItem(val url: String, val uri: Uri, wifiRequired: Boolean, val listener: DownloadListener) {

    val download: DownloadTask

    init {
        download = DownloadTask.Builder(url, uri)
            .setMinIntervalMillisCallbackProcess(200)
            .setPassIfAlreadyCompleted(false)
            .setWifiRequired(wifiRequired)
            .setConnectionCount(1)
            .build()
    }

    internal var state = ItemState.QUEUED

    val downloadedBytes: Long get() {
        // Zero while download.info is null, so callers see no progress instead of failing.
        return download.info?.totalOffset ?: 0L
    }

    val totalBytes: Long get() {
        return download.info?.totalLength ?: 0L
    }

    fun pause() {
        // A completed item is never moved back to PAUSED.
        if (ItemState.COMPLETED != state) {
            setState(ItemState.PAUSED)
            // stop the download through its dispatcher
            download.cancel()
        }
    }

    val isResumable: Boolean get() {
        return download.info?.isChunked == false
    }

    fun setState(state: ItemState) {
        this.state = state
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is DownloadItem) return false
        return url == other.url && uri.toString() == other.uri.toString()
    }
}
