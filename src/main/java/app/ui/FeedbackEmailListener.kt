/*
 * Opens an email composer for feedback when a settings row is clicked, but only while the host
 * fragment is attached. It builds an ACTION_SEND intent with a fixed recipient array and posts it
 * through StoreOpener.postOnMain wrapped in StartBrowserActivityAction.
 */
package app.ui

import android.content.Intent
import android.view.View
import app.util2.StartBrowserActivityAction
import app.util2.StoreOpener
import app.videolist.SettingsClickListener

class FeedbackEmailListener(private val host: SettingsFragment) : SettingsClickListener() {
    override fun onItemClick(view: View, position: Int) {
        if (host.activity != null) {
            val storeOpener = StoreOpener
            val activity = host.requireActivity()
            val recipients = arrayOf("feedback@app.example")
            val intent = Intent("android.intent.action.SEND").apply {
                // The message/rfc822 type limits the targets to apps that handle email messages.
                type = "message/rfc822"
                putExtra("android.intent.extra.EMAIL",   recipients)
                putExtra("android.intent.extra.SUBJECT", "")
                putExtra("android.intent.extra.TEXT",    "")
            }
            storeOpener.postOnMain(StartBrowserActivityAction(activity, intent))
        }
    }
}
