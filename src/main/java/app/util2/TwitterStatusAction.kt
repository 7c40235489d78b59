package app.util2

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.jvm.internal.Lambda

/**
 * Opens a status page by id and prefers the Twitter app. Only setPackage is guarded, so
 * startActivity failures reach the caller.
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
        } catch (e: Exception) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/user/status/$statusId"))
        }
        context.startActivity(intent)
    }
}
