/*
 * Asks the user to confirm deleting all files from the downloaded-history screen. Calling this
 * object opens the dialog; OK goes to DeleteSelectedListener, and Cancel only closes the dialog.
 */
package app.ui

import androidx.appcompat.app.AlertDialog
import app.dialog.DeleteSelectedListener
import com.all.social.video.downloader.R

class DeleteAllFilesAction(
    val fragment: DownloadedHistoryFragment
) : () -> Unit {
    override fun invoke() = showDeleteAllFilesDialog()

    private fun showDeleteAllFilesDialog() {
        val ctx = fragment.requireContext()
        AlertDialog.Builder(ctx)
            .setMessage(ctx.getString(R.string.confirm_delete_all_files_message))
            .setNegativeButton(R.string.cancel_button_label) { dialog, which ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.ok_button_label, DeleteSelectedListener())
            .setCancelable(false)
            .create()
            .show()
    }
}
