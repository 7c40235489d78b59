/*
 * Saves the pref_noti5_download toggle, then sends its inverse to the two adapter rows that follow
 * the toggled one.
 */
package app.ui

import android.content.Context
import android.view.View
import app.prefs.PreferencesUtil
import app.videolist.SettingsAdapter
import app.videolist.SettingsClickListener

class Noti5DownloadToggleListener(private val context: Context, private val listener: SettingsAdapter) : SettingsClickListener() {
    override fun onToggle(view: View, flag: Int, value: Boolean) {
        PreferencesUtil.getPreferences(context).edit().putBoolean("pref_noti5_download", value).apply()
        // With flag 3, rows 4 and 5 get !value, and the other fields are passed as null.
        listener.updateItem(flag + 1, null, null, null, !value)
        listener.updateItem(flag + 2, null, null, null, !value)
    }
}
