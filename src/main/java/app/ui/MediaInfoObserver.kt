/*
 * Hides the history screen's remove-ads button or fills the detail sheet, depending on which
 * constructor built the observer; onChanged tests the sheet pair first. In sheet mode the fields
 * come from the download manager and the stored duration, and a file read on the io executor then
 * refreshes the duration.
 */
package app.ui

import android.text.format.Formatter
import androidx.lifecycle.Observer
import app.dialog.DurationUpdateCallback
import app.dialog.MediaInfoDetailSheet
import app.download.DownloadManager
import app.iap.IAPManager
import app.model.MediaInfo
import app.util2.formatDuration
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import java.util.Date

/**
 * One observer name for two screens, picked by the constructor: with the IAPManager it watches the
 * purchased SKUs and hides the history screen's remove-ads button once premium; with the detail
 * sheet it binds the observed MediaInfo into the sheet.
 */
class MediaInfoObserver private constructor(
    private val billingManager: IAPManager?,
    private val historyFragment: DownloadedHistoryFragment?,
    private val sheet: MediaInfoDetailSheet?,
    private val downloadManager: DownloadManager?
) : Observer<Any?> {

    constructor(billingManager: IAPManager, fragment: DownloadedHistoryFragment) :
        this(billingManager, fragment, null, null)

    constructor(sheet: MediaInfoDetailSheet, downloadManager: DownloadManager) :
        this(null, null, sheet, downloadManager)

    override fun onChanged(value: Any?) {
        if (sheet != null && downloadManager != null) {
            bindSheet(value as MediaInfo?, sheet, downloadManager)
        } else if (billingManager != null && historyFragment != null) {
            // This only hides the button; a later loss of premium leaves it hidden.
            if (billingManager.hasPremiumAccess()) {
                historyFragment.binding.btnRemoveAds.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * The duration is read from the file on the io executor; DurationUpdateCallback stores it and
     * updates the sheet.
     */
    private fun bindSheet(mediaInfo: MediaInfo?, sheet: MediaInfoDetailSheet, dm: DownloadManager) {
        // A null item leaves the sheet's previous text in place.
        if (mediaInfo == null) return
        val binding = sheet.binding
        val ctx = binding.root.context
        binding.titleView.text = mediaInfo.title
        binding.pathView.text = dm.getFilePath(mediaInfo)
        binding.sizeView.text = Formatter.formatFileSize(ctx, dm.getFileSize(mediaInfo))
        // timestamp is in milliseconds since the epoch, so 0 shows the epoch date.
        binding.dateView.text = DownloadMediaInfoTaskAdapter.dateFormat.format(Date(mediaInfo.timestamp))
        // Shows the stored duration at once; the file read below may correct it.
        binding.durationView.text = formatDuration(mediaInfo.duration)
        val callback = DurationUpdateCallback(mediaInfo, sheet)
        // The callback runs on the io thread, not on the main thread.
        dm.ioExecutor.execute { callback(dm.getDuration(mediaInfo)) }
    }
}
