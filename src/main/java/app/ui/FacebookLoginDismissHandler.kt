/*
 * Answers a Facebook login prompt for a HomeFragment. A yes opens LoginActivity with the login
 * type, the Facebook login URL and dismiss_when_logged_in set, and a no logs a cancel event.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import app.core.AppContext
import com.all.social.video.downloader.R
import com.video.downloader.activity.LoginActivity

class FacebookLoginDismissHandler(private val fragment: HomeFragment) : (DialogInterface, Boolean) -> Unit {
    override operator fun invoke(dialog: DialogInterface, which: Boolean) {
        val activity = fragment.activity
        // Nothing happens, not even dismissal, unless the fragment has a live activity.
        if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
            dialog.dismiss()
            if (which) {
                val intent = Intent(fragment.context, LoginActivity::class.java)
                intent.putExtra("which_type", "login")
                intent.putExtra("load_url", fragment.requireContext().getString(R.string.facebook_login_url))
                // This extra is the only difference from FacebookLoginConfirmHandler's launch
                // intent.
                intent.putExtra("dismiss_when_logged_in", true)
                // A null loginLauncher skips the launch without any error.
                fragment.loginLauncher?.launch(intent, null)
            } else {
                // Any analytics failure is caught and ignored.
                try {
                    val provider = FirebaseAnalytics.getInstance(AppContext.instance)
                    provider.logEvent("login_facebook_popup_cancel", null)
                } catch (ignored: Throwable) {
                }
            }
        }
    }
}
