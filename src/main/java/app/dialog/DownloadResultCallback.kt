/*
 * Handles a lookup result: a non-null MediaInfo closes the dialog and goes to the owner's
 * resultCallback, while null posts the message to the owner's messageLiveData.
 */
package app.dialog

import androidx.appcompat.app.AlertDialog
import app.model.MediaInfo

class DownloadResultCallback(
    private val dialog: AlertDialog,
    private val owner: DownloadResultOwner
) : (MediaInfo?, String?) -> Unit {
    override fun invoke(result: MediaInfo?, message: String?) {
        if (result != null) {
            dialog.dismiss()
            owner.resultCallback?.invoke(result)
        } else {
            owner.messageLiveData.value = message
        }
    }
}
