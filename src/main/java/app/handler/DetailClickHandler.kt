/*
 * Connects the detail sheet's rename button to a new RenameDialog.
 */
package app.handler

import android.view.View
import app.dialog.MediaInfoDetailSheet
import app.dialog.MediaInfoUpdateCallback
import app.dialog.RenameDialog

/**
 * Rename button of the detail sheet: opens the rename dialog for the sheet's media; the renamed
 * media goes back into the sheet.
 */
class DetailClickHandler(private val sheet: MediaInfoDetailSheet) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If the sheet has no media yet, the click does nothing.
        val mediaInfo = sheet.mediaInfoLiveData.value ?: return
        val dialog = RenameDialog(mediaInfo)
        dialog.resultCallback = MediaInfoUpdateCallback(sheet)
        // Shown on the sheet's child manager, so the dialog belongs to the sheet.
        dialog.show(sheet.childFragmentManager, "DialogRename")
    }
}
