/*
 * Holds exactly one of a fragment or a dialog, fixed by whichever public constructor is used.
 */
package app.listener

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.video.downloader.activity.MainActivity

/**
 * One click handler for two callers, picked by the constructor: with a Fragment (the Twitter
 * guide's "Got it") it closes the tutorial; with an AlertDialog (the rename dialog's cancel) it
 * dismisses the dialog.
 */
class DetailClickHandler private constructor(
    private val fragment: Fragment?,
    private val dialog: AlertDialog?
) : View.OnClickListener {

    constructor(fragment: Fragment) : this(fragment, null)

    constructor(dialog: AlertDialog) : this(null, dialog)

    override fun onClick(v: View?) {
        // A dialog, when set, wins and ends the click.
        if (dialog != null) {
            dialog.dismiss()
            return
        }
        // With a fragment that is detached or hosted outside MainActivity, the click does nothing.
        val activity = fragment?.activity
        if (activity is MainActivity) {
            activity.onBackPressed()
        }
    }
}
