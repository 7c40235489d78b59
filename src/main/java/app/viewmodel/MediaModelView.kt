/*
 * Shares the download manager's LiveData instance, so changes to that list reach Home. The
 * application instance must exist before this model is built.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.model.MediaInfo
import com.video.downloader.VideoDownloaderApplication

/** Home's data: the downloads in progress, as the download manager lists them. */
class MediaModelView(application: Application) : AndroidViewModel(application) {
    val mediaInfos: LiveData<ArrayList<MediaInfo>> =
        VideoDownloaderApplication.getInstance().downloadManager.mediaListLiveData
}
