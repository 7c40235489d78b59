/*
 * Turns a guide button click into a back press.
 */
package app.handlers

import android.view.View
import androidx.fragment.app.Fragment
import com.video.downloader.activity.MainActivity

/**
 * "Got it" on the Facebook guide: closes the tutorial the way the back button does.
 */
class DetailClickHandler(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = fragment.activity
        // A fragment that is not attached, or that is hosted elsewhere, ignores the click.
        if (activity is MainActivity) {
            activity.onBackPressed()
        }
    }
}
