/*
 * Makes one blocking HEAD request per stream inside run, then reports once through
 * callbackExecutor.
 */
package app.download

import app.model.MediaInfo
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the host for the length of the media's streams (video plus audio) and hands the total to
 * the callback on the main thread: 0 when any length is unknown.
 */
class SizeFetchTask(
    private val callback: (Long) -> Unit,
    private val downloadManager: DownloadManager,
    private val mediaInfo: MediaInfo
) : Runnable {
    override fun run() {
        var total = 0L
        // Example: video 5,000,000 bytes plus audio 1,000,000 gives 6,000,000. An empty audio url
        // gives the video's 5,000,000 alone. An unknown video length gives 0, and the audio is
        // never asked for.
        for (url in listOf(mediaInfo.videoUrl, mediaInfo.audioUrl)) {
            if (url.isEmpty()) continue
            val length = contentLength(url)
            if (length <= 0L) {
                total = 0L
                break
            }
            total += length
        }
        downloadManager.callbackExecutor.execute { callback(total) }
    }

    private fun contentLength(url: String): Long {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                // HEAD fetches headers only; contentLengthLong is -1 when the length header is
                // missing.
                connection.contentLengthLong
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any failure, such as a bad url or a network error, counts as an unknown length.
            0L
        }
    }
}
