/*
 * Shares the app's store page when a settings row is clicked, while the host fragment is attached,
 * by posting a ShareTextAction titled with the app name through StoreOpener.postOnMain.
 */
package app.ui

import android.content.Context
import android.view.View
import app.util2.ShareTextAction
import app.util2.StoreOpener
import app.videolist.SettingsClickListener
import com.all.social.video.downloader.R

class ShareAppListener(
    private val host: SettingsFragment,
    private val context: Context
) : SettingsClickListener() {

    override fun onItemClick(view: View, position: Int) {
        if (host.activity != null) {
            val storeOpener = StoreOpener
            val activity = host.requireActivity()
            val title = host.resources.getString(R.string.app_name)
            // The package name comes from the given context, so the link follows the installed
            // application id.
            val url = "https://play.google.com/store/apps/details?id=${context.packageName}"
            storeOpener.postOnMain(ShareTextAction(activity, title, url))
        }
    }
}
