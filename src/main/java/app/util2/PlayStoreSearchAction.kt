/*
 * Opens a publisher search (pub: plus the percent-encoded query) in the Play Store app, and if
 * starting that fails for any reason, opens the same search on the store website with no package
 * set.
 */
package app.util2

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.jvm.internal.Lambda

class PlayStoreSearchAction(@JvmField val query: String, @JvmField val context: Context) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:${Uri.encode(query)}")
            )
            intent.setPackage("com.android.vending")
            context.startActivity(intent)
        } catch (anfe: Throwable) {
            val intent: Intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:${Uri.encode(query)}")
                )

            context.startActivity(intent)
        }
    }
}
