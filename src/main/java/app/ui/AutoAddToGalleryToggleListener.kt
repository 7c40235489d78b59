/*
 * Stores each toggle's new value under the pref_auto_add_to_gallery boolean key with an
 * asynchronous apply; view and flag go unused.
 */
package app.ui

import android.content.Context
import android.view.View
import app.prefs.PreferencesUtil
import app.videolist.SettingsClickListener

class AutoAddToGalleryToggleListener(private val context: Context) : SettingsClickListener() {
    override fun onToggle(view: View, flag: Int, value: Boolean) {
        PreferencesUtil.getPreferences(context).edit().putBoolean("pref_auto_add_to_gallery", value).apply()
    }
}
