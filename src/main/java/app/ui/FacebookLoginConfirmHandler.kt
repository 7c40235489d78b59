/*
 * Handles the answer to a Facebook login prompt for a HomeFragment. A yes opens LoginActivity in
 * login mode with the Facebook login URL, and a no logs a cancel event.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import app.core.AppContext
import com.all.social.video.downloader.R
import com.video.downloader.activity.LoginActivity

class FacebookLoginConfirmHandler(private val fragment: HomeFragment) : (DialogInterface, Boolean) -> Unit {
    override operator fun invoke(dialog: DialogInterface, which: Boolean) {
        val activity = fragment.activity
        // If the activity is missing, finishing or destroyed, the answer does nothing and the
        // dialog is not even dismissed.
        if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
            dialog.dismiss()
            if (which) {
                val intent = Intent(fragment.context, LoginActivity::class.java)
                intent.putExtra("which_type", "login")
                intent.putExtra("load_url", fragment.requireContext().getString(R.string.facebook_login_url))
                // If loginLauncher is null, nothing is launched.
                fragment.loginLauncher?.launch(intent, null)
            } else {
                try {
                    // Analytics errors are caught and ignored, so a cancel never throws.
                    val provider = FirebaseAnalytics.getInstance(AppContext.instance)
                    provider.logEvent("login_facebook_popup_cancel", null)
                } catch (ignored: Throwable) {
                }
            }
        }
    }
}
