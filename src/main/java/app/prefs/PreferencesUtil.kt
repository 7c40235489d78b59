/*
 * Returns the app's default SharedPreferences, the one cached instance that every Context of this
 * app resolves to.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's settings: the default SharedPreferences, which DownloadManager reads too. */
object PreferencesUtil {
    fun getPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
