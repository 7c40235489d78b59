/*
 * A bottom sheet showing details of one media item, held in mediaInfoLiveData so the item can be
 * replaced after the sheet exists. onCreateView attaches a MediaInfoObserver tied to the view
 * lifecycle and a DetailClickHandler on the action button. Across recreation only the item's key
 * is saved. onCreate then hands that key, with the sheet and the download manager, to a
 * MediaActionRunnable on the manager's callbackExecutor.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import app.databinding.MediaInfoDetailBinding
import app.download.MediaActionRunnable
import app.handler.DetailClickHandler
import app.model.MediaInfo
import app.ui.MediaInfoObserver
import com.all.social.video.downloader.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.video.downloader.VideoDownloaderApplication

class MediaInfoDetailSheet @JvmOverloads constructor( 
        mediaInfo: MediaInfo? = null) : BottomSheetDialogFragment() {

    lateinit var binding: MediaInfoDetailBinding
    /**
     * Seeded with the constructor argument, which may be null. MediaInfoUpdateCallback writes
     * replacement items here.
     */
    val mediaInfoLiveData: MutableLiveData<MediaInfo> = MutableLiveData(mediaInfo)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = MediaInfoDetailBinding.inflate(inflater, container, false)
        val downloadManager = VideoDownloaderApplication.getInstance().downloadManager
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, even if the
        // fragment itself lives on.
        mediaInfoLiveData.observe(viewLifecycleOwner, MediaInfoObserver(this, downloadManager))
        binding.actionButton.setOnClickListener(DetailClickHandler(this))
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation there is no bundle, so the constructor value is used. A recreated
        // sheet starts with null until the restore task runs.
        if (savedInstanceState != null) {
            val mediaKey = savedInstanceState.getString("media_key")
            if (mediaKey != null) {
                // Restore the media info from its saved key
                val downloadManager = VideoDownloaderApplication.getInstance().downloadManager
                val callbackTask: Runnable = MediaActionRunnable(
                        this, downloadManager, mediaKey)
                downloadManager.callbackExecutor.execute(callbackTask)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // No key is saved while no item is held, so a sheet recreated from that state starts no
        // restore task.
        if (mediaInfoLiveData.value != null) {
            outState.putString("media_key", mediaInfoLiveData.value!!.key)
        }
    }

}
