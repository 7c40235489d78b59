/*
 * Builds the rename dialog around mediaInfo and wires its views on show. While the fragment is
 * started, it shows the text of messageLiveData in errorView.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import app.model.MediaInfo
import app.util2.UrlUtils
import com.all.social.video.downloader.R

/**
 * Asks for a new name of a downloaded file; the extension stays. RenameDialogShowListener wires the
 * views once the dialog shows, ConfirmRenameListener starts the rename.
 */
class RenameDialog @JvmOverloads constructor(
    @JvmField val mediaInfo: MediaInfo? = null
) : DialogFragment(), DownloadResultOwner {

    override var resultCallback: ((MediaInfo) -> Unit)? = null
    override val messageLiveData = MutableLiveData<String?>()
    @JvmField var errorView: TextView? = null
    @JvmField val validator = Validator()

    /**
     * Shows the message of an error code in the dialog's error line.
     */
    inner class Validator {
        // A known code becomes localized text and any other code is shown as it is; this sets the
        // LiveData value, so call it on the main thread.
        fun reportError(code: String) {
            messageLiveData.value = when (code) {
                "FILE_NAME_INVALID" -> getString(R.string.rename_error_invalid_name)
                else -> code
            }
        }
    }

    /**
     * Throws when mediaInfo is null; only call it on a dialog that survived onCreate.
     */
    fun getExtension(): String = UrlUtils.getFileExtension(mediaInfo!!.title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system there is no media to rename.
        if (mediaInfo == null) {
            // With showsDialog false no dialog is created, so onCreateDialog never touches the
            // null mediaInfo.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_rename, null)
        val dialog = AlertDialog.Builder(requireContext()).setView(view).create()
        dialog.setOnShowListener(RenameDialogShowListener(this, dialog))
        // Observed with the fragment as owner, so messages arrive only while it is started. A null
        // or empty message hides the error line, and nothing shows while errorView is still null.
        messageLiveData.observe(this) { message ->
            errorView?.text = message
            errorView?.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        return dialog
    }
}
