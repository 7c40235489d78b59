/*
 * Acts on a yes/no choice for one item: true resumes its download through resumeDownload, false
 * hands the item to enqueueWork instead.
 */
package app.ui

import app.download.DownloadManager
import app.model.MediaInfo

class CellularChoiceLambda(private val downloadManager: DownloadManager, private val item: MediaInfo) : (Boolean) -> Unit {
    override operator fun invoke(choice: Boolean) {
        if (choice) {
            downloadManager.resumeDownload(item, true)
        } else {
            downloadManager.enqueueWork(item)
        }
    }
}
