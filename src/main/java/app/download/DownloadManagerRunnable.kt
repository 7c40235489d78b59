/*
 * Runs folder setup that must wait for the storage permission.
 */
package app.download

import java.io.File

/**
 * Work for the download manager after the storage permission is granted. kind 0 (the only one in
 * use) creates the download folder that file downloads below API 29 write into.
 */
class DownloadManagerRunnable(private val downloadManager: DownloadManager, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            // mkdirs returns false without error when the folder already exists or cannot be made;
            // the result is ignored.
            File(downloadManager.fullDownloadDir).mkdirs()
        }
    }
}
