/*
 * Shows the list of downloaded media. onCreateView logs a screen-view event and builds a
 * DownloadMediaInfoTaskAdapter over the shared download manager, using the layout mode read from
 * preferences. It then routes the adapter's callbacks to playback, sharing, bottom sheets and a
 * delete confirmation. The view-model list, ad loading and purchased SKUs are observed against the
 * view lifecycle. The overflow popup's layout choice goes through changeLayoutMode, which writes
 * the mode back under the same key that onCreateView reads. onDestroy detaches the adapter from
 * the list, then destroys and re-requests native ad 1.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.dialog.DismissDialogListener
import app.dialog.DownloadDialogClickListener
import app.dialog.MediaFileOperationSheet
import app.dialog.MediaInfoDetailSheet
import app.dialog.MoreActionsPopup
import app.prefs.PreferencesUtil
import com.all.social.video.downloader.R
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import com.video.downloader.ads.AdsManager
import com.video.downloader.databinding.FragmentDownloadHistoryBinding
import app.model.MediaInfo
import com.video.downloader.player.PlayerActivity
import com.video.downloader.viewmodel.DownloadedHistoryViewModel
import java.util.concurrent.atomic.AtomicBoolean

class DownloadedHistoryFragment : Fragment(), View.OnClickListener {
    lateinit var binding: FragmentDownloadHistoryBinding
    /**
     * Starts at defaultLayout, is replaced by the stored value in onCreateView, and is handed to
     * MoreActionsPopup so the popup opens on the current mode.
     */
    private var layoutMode = defaultLayout
    private lateinit var viewModel: DownloadedHistoryViewModel
    private val initialized = AtomicBoolean(true)
    lateinit var adapter: DownloadMediaInfoTaskAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val screenBundle = Bundle()
        screenBundle.putString("screen_name", "DownloadedHistoryScreenView")
        Firebase.analytics.logEvent("screen_view", screenBundle)
        initialized.set(true)
        binding = FragmentDownloadHistoryBinding.inflate(inflater, container, false)
        val application = requireActivity().application
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        // Scoped to this fragment and built with AndroidViewModelFactory because the view model is
        // created from the Application.
        viewModel = ViewModelProvider(this, factory).get(DownloadedHistoryViewModel::class.java)
        val downloadManager = VideoDownloaderApplication.getInstance().downloadManager
        
        // A missing key falls back to defaultLayout, so the first launch uses mode 0.
        layoutMode = PreferencesUtil.getPreferences(requireContext())
            .getInt("pref_downloaded_list_layout", defaultLayout)
        
        adapter = DownloadMediaInfoTaskAdapter(downloadManager, binding.rvList, layoutMode, true)
        binding.rvList.adapter = adapter
        // Runs after the adapter has been given layoutMode and attached to rvList, so the layout
        // manager it sets matches the stored mode.
        adapter.updateLayoutManager()
        
        // Wiring adapter lambdas to Fragment-local logic
        adapter.onThumbnailClick = { mediaInfo ->
            if (mediaInfo.isDownloaded()) {
                // Only downloaded items reach this point; taps on other items do nothing. The
                // player gets the URL from the download manager rather than from mediaInfo.
                val context = requireContext()
                val url = downloadManager.getMediaUrl(mediaInfo)
                PlayerActivity.start(context, mediaInfo, url)
            }
        }
        
        adapter.onShareClick = { mediaInfo ->
            downloadManager.shareMedia(requireContext(), mediaInfo)
        }
        
        adapter.onInfoClick = { mediaInfo ->
            showMediaInfoDetail(mediaInfo)
        }
        
        // Because the dialog is not cancelable, it closes only through Cancel
        // (DismissDialogListener) or OK, which hands mediaInfo and 0 to
        // DownloadDialogClickListener.
        adapter.onDeleteClick = { mediaInfo ->
            val context = requireContext()
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.confirm_delete_file_message))
                .setNegativeButton(R.string.cancel_button_label, DismissDialogListener.INSTANCE)
                .setPositiveButton(R.string.ok_button_label, DownloadDialogClickListener(mediaInfo, 0))
                .setCancelable(false)
                .create()
                .show()
        }
        
        // Tapping more and long-pressing an item open the same operation sheet.
        adapter.onMoreClick = { mediaInfo ->
            showMoreActions(mediaInfo)
        }
        
        adapter.onItemLongClick = { mediaInfo ->
            showMoreActions(mediaInfo)
        }
        
        adapter.onGuideClick = {
            if (activity != null) {
                (requireActivity() as MainActivity).showTutorial()
            }
        }
        
        // The list observer and the ad-load observer below are the same LiveDataObserver class,
        // told apart only by the integer argument, 0 here and 1 there.
        viewModel.mediaItemsLiveData.observe(viewLifecycleOwner, LiveDataObserver(this, 0))
        binding.ivBack.setOnClickListener(this)
        binding.ivMore.setOnClickListener(this)
        binding.btnGuide.setOnClickListener(this)
        binding.btnRemoveAds.setOnClickListener(this)

        AdsManager.observeAdLoad(viewLifecycleOwner, LiveDataObserver(this, 1))
        
        // If there is no billing manager, purchases are not observed, and the cast assumes the
        // host activity is a MainActivity.
        val billingManager = (requireActivity() as MainActivity).billingManager
        if (billingManager != null) {
            billingManager.purchasedSkus.observe(viewLifecycleOwner, MediaInfoObserver(billingManager, this))
        }
        
        return binding.root
    }

    /**
     * Any sheet already showing under this tag is dismissed first, so a second request replaces it
     * instead of stacking a new one.
     */
    private fun showMoreActions(mediaInfo: MediaInfo) {
        val fm = parentFragmentManager
        var frag = fm.findFragmentByTag("DialogMoreActionMediaInfo")
        if (frag is DialogFragment) frag.dismiss()
        MediaFileOperationSheet(mediaInfo).show(fm, "DialogMoreActionMediaInfo")
    }

    /**
     * Same replace-by-tag pattern as showMoreActions, using its own tag.
     */
    private fun showMediaInfoDetail(mediaInfo: MediaInfo) {
        val fm = parentFragmentManager
        var frag = fm.findFragmentByTag("DialogMediaInfoDetail")
        if (frag is DialogFragment) frag.dismiss()
        MediaInfoDetailSheet(mediaInfo).show(fm, "DialogMediaInfoDetail")
    }

    // Applies the chosen list layout to the adapter and stores it in the preferences
    fun changeLayoutMode(mode: Int) {
        layoutMode = mode
        adapter.viewMode = mode
        adapter.updateLayoutManager()
        adapter.rebuildItems()
        // The adapter is updated even when the fragment is detached, but the preference is saved
        // only while a context is available.
        if (context != null) {
            val ctx2 = requireContext()
            PreferencesUtil.getPreferences(ctx2)
                .edit().putInt("pref_downloaded_list_layout", mode).apply()
        }
    }

    override fun onClick(v: View) {
        // Clicks that arrive after the fragment has lost its activity or view, or has been
        // detached, are ignored.
        if (activity != null && view != null && !isDetached) {
            when {
                binding.ivBack     == v -> (requireActivity() as MainActivity).onBackPressed()
                binding.ivMore     == v -> showPopupMenu()
                binding.btnRemoveAds == v -> {
                    val bm = (requireActivity() as MainActivity).billingManager
                    if (bm != null) bm.launchBillingFlow(requireActivity())
                }
                binding.btnGuide   == v -> (requireActivity() as MainActivity).showTutorial()
            }
        }
    }

    private fun showPopupMenu() {
        if (context == null || activity == null || view == null || !isVisible) return
        val ctx = requireContext()
        val popup = MoreActionsPopup(ctx, layoutMode).also { popup ->
            popup.height     = ViewGroup.LayoutParams.WRAP_CONTENT
            popup.width      = ViewGroup.LayoutParams.WRAP_CONTENT
            popup.isOutsideTouchable = true
            popup.isFocusable        = true
            popup.elevation = ctx.resources
                .getDimensionPixelSize(R.dimen.options_pop_elevation).toFloat()
            // loc receives the window coordinates of ivMore. When its top lies below screen height
            // minus popup height minus half the anchor height, the popup goes above the anchor,
            // otherwise it drops down over it. Both branches shift it left by the anchor's width.
            // For example, a 48 px anchor gives yOffset -16 in the drop-down branch.
            val loc = intArrayOf(0, 0)
            val anchor = binding.ivMore
            anchor.getLocationInWindow(loc)
            val yOffset: Int
            val popupH = popup.height
            val anchorW = anchor.measuredWidth
            val anchorH = anchor.measuredHeight
            if (loc[1] > requireContext().resources.displayMetrics.heightPixels - popupH - anchorH / 2) {
                val xOffset = -anchorW
                yOffset = -popupH - anchorH * 2 / 3
                popup.showAsDropDown(anchor, xOffset, yOffset)
            } else {
                val xOffset = -anchorW
                yOffset = -anchorH / 3
                popup.showAsDropDown(anchor, xOffset, yOffset)
            }
            // The listeners are set after showAsDropDown. A layout pick goes to changeLayoutMode,
            // and delete-all goes to DeleteAllFilesAction with this fragment.
            popup.layoutModeListener = { mode ->
                changeLayoutMode(mode)
            }
            popup.deleteAllListener = DeleteAllFilesAction(this)
        }
    }

    override fun onDestroy() {
        // The adapter's recyclerView is cleared and rvList's adapter unset before super.onDestroy,
        // so neither keeps a reference to the other.
        val rvAdapter = binding.rvList.adapter
        if (rvAdapter is DownloadMediaInfoTaskAdapter) rvAdapter.recyclerView = null
        binding.rvList.adapter = null
        // requireContext is still valid here because it runs before super.onDestroy.
        AdsManager.manager.destroyNativeAd(1)
        AdsManager.requestAd(requireContext(), 1)
        super.onDestroy()
    }

    companion object {
        /**
         * Serves both as the initial layoutMode and as the preference fallback.
         */
        @JvmField val defaultLayout = 0
    }
}
