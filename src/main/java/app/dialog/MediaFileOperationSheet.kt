/*
 * A bottom sheet of actions for one media item: play, details, share, delete and open on the
 * social site. onCreateView inflates the binding and makes this fragment the click listener of the
 * four fixed buttons. It shows the social button only for items with a non-empty id, choosing its
 * icon and label by type. onClick matches the clicked view against the binding, runs that action
 * through the application's download manager or a helper, and then dismisses the sheet. The
 * binding must be inflated before any click arrives, since onClick reads its views.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import app.databinding.FileOperationBinding
import app.model.MediaInfo
import app.settings.AppSettings
import app.util2.FacebookVideoAction
import app.util2.StoreOpener
import app.util2.TwitterStatusAction
import com.all.social.video.downloader.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.player.PlayerActivity

/**
 * mediaInfo defaults to null for the no-argument constructor. With null, the sheet dismisses
 * itself in onCreateView and every click returns early.
 */
class MediaFileOperationSheet @JvmOverloads constructor( 
        val mediaInfo: MediaInfo? = null) : BottomSheetDialogFragment(), 
        View.OnClickListener {

    lateinit var binding: FileOperationBinding

    override fun onClick(v: View) {
        if (mediaInfo == null) {
            return
        }
        val downloadManager = VideoDownloaderApplication.getInstance().downloadManager
        when (v) {
            // Plays from the URL the download manager gives for this item.
            binding.playButton -> {
                val streamUrl = downloadManager.getMediaUrl(mediaInfo)
                PlayerActivity.start(requireContext(), mediaInfo, streamUrl)
            }
            binding.detailsButton -> {
                // Any detail sheet already shown under this tag is dismissed first, so a new one
                // replaces it rather than stacking under the same tag.
                var dialog: DialogFragment? = parentFragmentManager.findFragmentByTag("DialogMediaInfoDetail") as? DialogFragment
                dialog?.dismiss()
                dialog = MediaInfoDetailSheet(mediaInfo)
                dialog.show(parentFragmentManager, "DialogMediaInfoDetail")
            }
            binding.scanButton -> {
                downloadManager.shareMedia(requireContext(), mediaInfo)
            }
            // Deletion needs a non-cancellable confirmation. Cancel goes to DismissDialogListener,
            // while OK hands the item and the value 0 to DownloadDialogClickListener.
            binding.deleteButton -> {
                val msg = requireContext().getString(R.string.confirm_delete_file_message)
                val dialog = AlertDialog.Builder(requireContext())
                        .setMessage(msg)
                        .setNegativeButton(R.string.cancel_button_label, DismissDialogListener.INSTANCE)
                        .setPositiveButton(R.string.ok_button_label, DownloadDialogClickListener(mediaInfo, 0))
                        .setCancelable(false)
                        .create()
                dialog.show()
            }
            binding.openSocialButton -> {
                // Facebook is tested before Twitter. An item matching neither type does nothing
                // here apart from the dismissal below.
                if (AppSettings.isFacebookType(mediaInfo.type)) {
                    StoreOpener.postOnMain(
                            FacebookVideoAction(mediaInfo.id, requireActivity()))
                } else if (AppSettings.isTwitterType(mediaInfo.type)) {
                    StoreOpener.postOnMain(
                            TwitterStatusAction(mediaInfo.id, requireActivity()))
                }
            }
        }
        // Reached after every matched action and for any unmatched view, so each click closes the
        // sheet.
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = FileOperationBinding.inflate(inflater, container, false)
        binding.playButton.setOnClickListener(this)
        binding.detailsButton.setOnClickListener(this)
        binding.scanButton.setOnClickListener(this)
        binding.deleteButton.setOnClickListener(this)
        // A null item closes the sheet at once, but the inflated view is still returned.
        if (mediaInfo == null) {
            dismiss()
        } else if (mediaInfo.id.isNotEmpty()) {
            binding.openSocialButton.visibility = View.VISIBLE
            binding.openSocialButton.setOnClickListener(this)
            if (AppSettings.isTwitterType(mediaInfo.type)) {
                binding.openSocialButton.setCompoundDrawablesWithIntrinsicBounds(
                        AppCompatResources.getDrawable(requireContext(), 
                                R.drawable.ic_twitter), null, null, null)
                binding.openSocialButton.setText(R.string.open_in_twitter)
            } else if (AppSettings.isFacebookType(mediaInfo.type)) {
                binding.openSocialButton.setCompoundDrawablesWithIntrinsicBounds(
                        AppCompatResources.getDrawable(requireContext(), 
                                R.drawable.ic_facebook), null, null, null)
                binding.openSocialButton.setText(R.string.open_in_facebook)
            }
        } else {
            binding.openSocialButton.visibility = View.GONE
        }
        return binding.root
    }

}
