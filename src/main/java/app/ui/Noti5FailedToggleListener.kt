/*
 * Saves each toggle value under the pref_noti5_download_failed boolean key with an asynchronous
 * apply; view and flag go unused.
 */
package app.ui

import android.content.Context
import android.view.View
import app.prefs.PreferencesUtil
import app.videolist.SettingsClickListener

class Noti5FailedToggleListener(private val context: Context) : SettingsClickListener() {
    override fun onToggle(view: View, flag: Int, value: Boolean) {
        PreferencesUtil.getPreferences(context).edit().putBoolean("pref_noti5_download_failed", value).apply()
    }
}
