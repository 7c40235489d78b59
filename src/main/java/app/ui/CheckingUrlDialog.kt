/*
 * Shows a progress dialog with the checking-URL message that back presses and outside taps cannot
 * close, so whichever code showed it has to dismiss it.
 */
package app.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R

class CheckingUrlDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(resources.getString(R.string.checking_url))
        dialog.setCancelable(false)
        return dialog
    }
}
