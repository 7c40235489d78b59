/*
 * Handles the answer from HomeFragment's logout confirmation: it dismisses the dialog, then either
 * starts LoginActivity in logout mode through the fragment's login launcher or logs a cancel
 * event.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.video.downloader.activity.LoginActivity

class LogoutDialogCallback(private val fragment: HomeFragment) :
    (DialogInterface, Boolean) -> Unit {
    override fun invoke(dialog: DialogInterface, result: Boolean) {
        val activity = fragment.activity
        // Does nothing, not even dismiss, once the host activity is gone, destroyed or finishing.
        if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
            dialog.dismiss()
            if (result) {
                val i = Intent(fragment.activity, LoginActivity::class.java)
                i.putExtra("which_type", "logout")
                i.putExtra("load_url", "https://m.facebook.com")
                val launcher = fragment.loginLauncher
                if (launcher != null) {
                    launcher.launch(i, null)
                }
            } else {
                // Any failure while logging is swallowed, so a cancel can't throw from here.
                try {
                    Firebase.analytics.logEvent("logout_facebook_popup_cancel", null)
                } catch (_: Throwable) {
                }
            }
        }
    }
}
