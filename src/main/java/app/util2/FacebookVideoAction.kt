package app.util2

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.jvm.internal.Lambda

/**
 * Opens a video page by id and prefers the Facebook app. Without the app the page opens in the
 * browser.
 */
class FacebookVideoAction(@JvmField val videoId: String, @JvmField val context: Context) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        var intent: Intent
        try {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/watch?v=" + videoId))
            intent.setPackage("com.facebook.katana")
            context.startActivity(intent)
        } catch (e: Exception) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/watch?v=" + videoId))
            context.startActivity(intent)
        }
    }
}
