/*
 * Saves each toggle value under the pref_download_with_wifi_only boolean key with an asynchronous
 * apply; view and flag go unused.
 */
package app.ui

import android.content.Context
import android.view.View
import app.prefs.PreferencesUtil
import app.videolist.SettingsClickListener

class WifiOnlyToggleListener(private val context: Context) : SettingsClickListener() {
    override fun onToggle(view: View, flag: Int, value: Boolean) {
        PreferencesUtil.getPreferences(context).edit().putBoolean("pref_download_with_wifi_only", value).apply()
    }
}
