/*
 * Starts the billing purchase flow when a settings row is clicked, and does nothing if the host
 * fragment is detached or MainActivity has no billing manager; the cast assumes the host activity
 * is a MainActivity.
 */
package app.ui

import android.view.View
import app.videolist.SettingsClickListener
import com.video.downloader.activity.MainActivity

class MainActionListener(private val host: SettingsFragment) : SettingsClickListener() {
    override fun onItemClick(view: View, position: Int) {
        if (host.activity != null) {
            val activity = host.requireActivity() as MainActivity
            val billingManager = activity.billingManager
            if (billingManager != null) {
                billingManager.launchBillingFlow(host.requireActivity())
            }
        }
    }
}
