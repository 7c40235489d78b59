/*
 * Settings row click that opens the tutorial through MainActivity. The clicked position is
 * ignored, and nothing happens once the fragment has no activity.
 */
package app.ui

import android.view.View
import app.videolist.SettingsClickListener
import com.video.downloader.activity.MainActivity

class HowToUseClickListener(private val host: SettingsFragment) : SettingsClickListener() {
    override fun onItemClick(view: View, position: Int) {
        if (host.activity != null) {
            // Assumes the host fragment sits in MainActivity; another activity throws
            // ClassCastException.
            val mainActivity = host.requireActivity() as MainActivity
            mainActivity.showTutorial()
        }
    }
}
