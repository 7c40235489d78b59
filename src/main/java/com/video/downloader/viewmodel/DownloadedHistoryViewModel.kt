/*
 * Exposes the downloaded subset of the download manager's full media list as LiveData for the
 * history screen.
 */
package com.video.downloader.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.model.MediaInfo
import com.video.downloader.VideoDownloaderApplication

/**
 * Feeds the history screen: the finished downloads among all media the DownloadManager knows.
 */
class DownloadedHistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * map re-runs the filter on the main thread on every change to the full list, and only while
     * the result is observed. The original order is kept.
     */
    val mediaItemsLiveData: LiveData<List<MediaInfo>> =
        VideoDownloaderApplication.getInstance().downloadManager.allMediaLiveData.map { all ->
            all.filter { it.isDownloaded() }
        }
}
