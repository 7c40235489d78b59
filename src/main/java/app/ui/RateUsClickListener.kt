/*
 * Settings row click that opens the app's store page through StoreOpener, using the context the
 * listener was built with.
 */
package app.ui

import android.content.Context
import android.view.View
import app.util2.StoreOpener
import app.videolist.SettingsClickListener

class RateUsClickListener(private val context: Context) : SettingsClickListener() {
    override fun onItemClick(v: View, position: Int) {
        // position is ignored; every click opens the app store page.
        StoreOpener.openAppStore(context)
    }
}
