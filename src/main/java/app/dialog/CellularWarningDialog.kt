/*
 * Shows a confirmation before a download starts, stating the file size and offering to download
 * now or later on Wi-Fi. onCreateDialog builds the message from mediaInfo's fileSize and routes
 * both buttons to onClick. onClick dismisses the fragment first and then reports the choice
 * through the optional callback: true for download, false for later.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.model.MediaInfo
import app.ui.DialogButtonStyler
import app.util2.SizeConverter
import com.all.social.video.downloader.R

/**
 * Both arguments default to null, which gives a no-argument constructor. An instance built that
 * way shows the unknown-size text and reports to no callback.
 */
class CellularWarningDialog @JvmOverloads constructor(
        val mediaInfo: MediaInfo? = null,
        val callback: ((Boolean) -> Unit)? = null
) : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * Any button other than positive or negative is ignored, so neither dismissal nor callback
     * happens for it.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                dismiss()
                callback?.invoke(true)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                dismiss()
                callback?.invoke(false)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The unknown text stays when mediaInfo is null or its fileSize is zero or negative.
        var fileSizeTxt = resources.getString(R.string.unknown_text)
        mediaInfo?.let {
            if (it.fileSize > 0) {
                val fileSizeMb = SizeConverter.bytesToMegabytes(it.fileSize)
                // When the converted megabyte value is below 1, the kilobyte string is formatted
                // instead.
                if (fileSizeMb >= 1) {
                    fileSizeTxt = resources.getString(R.string.file_size_mb).format(fileSizeMb)
                } else {
                    val fileSizeKb = SizeConverter.bytesToKilobytes(it.fileSize)
                    fileSizeTxt = resources.getString(R.string.file_size_kb).format(fileSizeKb)
                }
            }
        }
        val dialogBuilder = AlertDialog.Builder(requireContext(), theme)
                .setTitle(R.string.popup_download_with_title)
                .setMessage(resources.getString(R.string.popup_download_with_msg).format(fileSizeTxt))
                .setPositiveButton(R.string.download_button_label, this)
                .setNegativeButton(R.string.later_on_wifi_button_label, this)
        val dialog = dialogBuilder.create()
        // The styler is installed as the show listener, so it acts only once the dialog is
        // actually displayed.
        dialog.setOnShowListener(DialogButtonStyler(dialog, 1))
        return dialog
    }

}
