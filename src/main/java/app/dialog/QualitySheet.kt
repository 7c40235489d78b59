/*
 * A bottom sheet listing MediaInfo entries as download choices, headed by one representative
 * entry's thumbnail, avatar, user name, description and duration. onCreateView builds a
 * QualityAdapter over mediaInfos and gives it a click handler. That handler plays an already
 * downloaded entry or starts a download after a connectivity check, asking first through
 * CellularWarningDialog when the download manager requires it. onCreateView also starts one
 * SizeFetchTask per entry on the manager's taskExecutor. Each result is stored on the entry and in
 * one shared map published through sizesLiveData, which QualityObserver watches.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import stats.AdConfig
import app.download.SizeFetchTask
import app.model.MediaInfo
import app.observer.QualityObserver
import app.util2.formatDuration
import app.util2.NetworkUtils
import app.videolist.QualityAdapter
import com.all.social.video.downloader.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.ads.AdsManager
import com.video.downloader.player.PlayerActivity

class QualitySheet @JvmOverloads constructor(
        val mediaInfos: List<MediaInfo> = emptyList()) : BottomSheetDialogFragment() {
    lateinit var qualityList: RecyclerView
    /**
     * Maps each entry's key to its fetched size. It starts as an empty map, so the value is
     * non-null when read below.
     */
    val sizesLiveData: MutableLiveData<HashMap<String, Long>> = MutableLiveData(HashMap())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.bottom_sheet_download, container, false)
        qualityList = view.findViewById(R.id.rvQuality)
        val adapter = QualityAdapter(VideoDownloaderApplication.getInstance().downloadManager, mediaInfos)
        qualityList.adapter = adapter
        qualityList.layoutManager = LinearLayoutManager(context)
        val downloadManager = VideoDownloaderApplication.getInstance().downloadManager
        // Downloaded entries open the player straight away with no network check, while every
        // other entry goes through the checks below.
        adapter.itemClickListener = click@{ _, data ->
            val downloadUrl: String
            if (data.isDownloaded()) {
                // A null context means the fragment is no longer attached, so the click is dropped
                // without closing anything.
                if (context == null) return@click
                dismiss()
                downloadUrl = downloadManager.getMediaUrl(data)
                PlayerActivity.start(requireContext(), data, downloadUrl)
                return@click
            }
            if (context == null || activity == null) {
                return@click
            }
            // When offline, the click only shows an alert and logs a failure event. The sheet
            // stays open for another try.
            if (!NetworkUtils.isConnected(requireContext())) {
                val dialogBuilder = AlertDialog.Builder(requireContext())
                dialogBuilder.setTitle(R.string.no_internet_title)
                val msg = requireContext().getString(R.string.no_internet_msg)
                dialogBuilder.setMessage(msg)
                dialogBuilder.setPositiveButton(R.string.ok_button_label, CloseDialogListener.INSTANCE)
                        .setCancelable(true).create().show()
                AdConfig.logEvent("download_link_failed", data.key, data.type, "error_no_network")
                return@click
            }
            // When true, the choice is handed to CellularWarningDialog. Its callback runs after
            // this sheet is dismissed below, hence the activity check before
            // requireActivity().
            val requestCheck = downloadManager.isWifiOnlyOnMobileData(requireContext())
            if (requestCheck) {
                val dialog = CellularWarningDialog(data) { allowMobileData ->
                    if (allowMobileData) {
                        // The user's answer becomes startDownload's flag, and the later-on-Wi-Fi
                        // choice also passes the entry to enqueueWork.
                        downloadManager.startDownload(data, true)
                    } else {
                        downloadManager.startDownload(data, false)
                        downloadManager.enqueueWork(data)
                    }
                    if (activity != null) {
                        AdsManager.showInterstitialAd(requireActivity(), null)
                    }
                }
                dialog.show(parentFragmentManager, "DialogDownloadWithCellular")
            } else {
                downloadManager.startDownload(data, false)
                AdsManager.showInterstitialAd(requireActivity(), null)
            }
            // Both download paths reach this, so the sheet closes while any cellular dialog shown
            // on the parent manager stays up. The start event is logged before the user answers
            // that dialog.
            dismiss()
            AdConfig.logEvent("download_link_start", data.key, data.type, null)
        }
        // The fragment itself, not its view, is the lifecycle owner here.
        sizesLiveData.observe(this, QualityObserver(this))
        // Every size task writes into this same map instance and republishes it, so observers
        // receive all sizes so far. For example, with three entries the second result publishes a
        // map with two keys, or one if both entries share a key.
        val currentSizes: HashMap<String, Long> = sizesLiveData.value!!
        for (info in mediaInfos) {
            val sizeTask = SizeFetchTask({ fileSize: Long ->
                info.fileSize = fileSize
                currentSizes[info.key] = fileSize
                sizesLiveData.value = currentSizes
            }, downloadManager, info)
            downloadManager.taskExecutor.execute(sizeTask)
        }
        if (mediaInfos.size <= 0) {
            return view
        }
        // Prefer an item that has a thumbnail, a description and an avatar to show
        var displayInfo: MediaInfo? = null
        // The first entry that has a thumbnail, description and avatar wins, and the first entry
        // is used when none qualifies.
        for (info in mediaInfos) {
            if (info.thumbnailUrl.isNotEmpty() && info.description.isNotEmpty() &&
                    info.avatarUrl.isNotEmpty()) {
                displayInfo = info
                break
            }
        }
        if (displayInfo == null) {
            displayInfo = mediaInfos.first()
        }
        // The thumbnail is center-cropped, then rounded with the radius from the
        // image_rounded_corner dimension.
        val options: RequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(
                resources.getDimensionPixelSize(R.dimen.image_rounded_corner)))
        Glide.with(requireContext())
                .load(displayInfo.thumbnailUrl)
                .apply(options)
                .into(view.findViewById<ImageView>(R.id.ivThumbnail))
        Glide.with(requireContext())
                .load(displayInfo.avatarUrl)
                .circleCrop()
                .into(view.findViewById<ImageView>(R.id.ivUserProfile))
        val userName: TextView = view.findViewById(R.id.tvUserName)
        userName.text = displayInfo.userName
        val descView: TextView = view.findViewById(R.id.tvDesc)
        descView.text = displayInfo.description
        val durationView: TextView = view.findViewById(R.id.tvDuration)
        // A duration of zero or less hides the field instead of showing a formatted zero.
        durationView.visibility = if (displayInfo.duration > 0) {
            durationView.text = formatDuration(displayInfo.duration)
            View.VISIBLE
        } else {
            View.GONE
        }
        return view
    }
}
