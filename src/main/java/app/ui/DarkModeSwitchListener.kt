/*
 * Saves the dark-mode switch state to preferences and, if the settings fragment is still attached
 * to an activity, sets flags on AdsManager and on the download manager, then switches AppCompat's
 * default night mode to match.
 */
package app.ui

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import app.prefs.PreferencesUtil
import app.videolist.SettingsClickListener
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.ads.AdsManager

class DarkModeSwitchListener(
    private val context: Context,
    private val host: SettingsFragment
) : SettingsClickListener() {
    override fun onToggle(view: View, position: Int, isChecked: Boolean) {
        PreferencesUtil.getPreferences(context)
            .edit()
            .putBoolean("pref_dark_mode", isChecked)
            .apply()

        // The preference is written even when the host is detached, but the flags and the theme
        // change happen only with a live activity.
        val lifecycleActivity = host.activity
        if (lifecycleActivity != null) {
            // These flags are set before setDefaultNightMode because that call can recreate
            // running activities straight away.
            AdsManager.setBypassFlag()
            AdsManager.pendingMainCreate.set(true)
            VideoDownloaderApplication.getInstance().downloadManager.isProcessing.set(true)

            // This cast throws ClassCastException if the host activity is not a MainActivity.
            val activity = lifecycleActivity as MainActivity
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }
}
