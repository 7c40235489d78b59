package app.util2

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.jvm.internal.Lambda

/**
 * Opens a status page by id and prefers the Twitter app. Without the app the page opens in the
 * browser.
 */
class TwitterStatusAction(
    @JvmField val statusId: String,
    @JvmField val context: Context
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        var intent: Intent
        try {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/user/status/$statusId"))
            intent.setPackage("com.twitter.android")
            context.startActivity(intent)
        } catch (e: Exception) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/user/status/$statusId"))
            context.startActivity(intent)
        }
    }
}
