/*
 * Runs one of two follow-ups for a media item, chosen by kind.
 */
package app.download

import app.model.MediaInfo

/**
 * kind 0: hands the finished or failed media to the manager's onCompleteListener. kind 1: after
 * the row was deleted, drops the media from the library and deletes its file.
 */
class MediaCallbackRunnable(
    private val downloadManager: DownloadManager,
    private val mediaInfo: MediaInfo,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            downloadManager.onCompleteListener?.invoke(mediaInfo)
        } else {
            val allMedia = downloadManager.allMediaLiveData.value
            // remove returns false when the media is absent; the file is still deleted below.
            if (allMedia != null && allMedia.remove(mediaInfo)) {
                // The list was changed in place; setting it again is what notifies observers.
                downloadManager.allMediaLiveData.value = allMedia
            }
            downloadManager.deleteMedia(mediaInfo)
        }
    }
}
