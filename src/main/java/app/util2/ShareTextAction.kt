/*
 * Sends the subject and text as a text/plain ACTION_SEND intent through a chooser with no title,
 * so the user picks the receiving app each time it is invoked.
 */
package app.util2

import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Lambda

class ShareTextAction(@JvmField val context: Context, @JvmField val subject: String, @JvmField val text: String) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.type = "text/plain"

        val chooserIntent = Intent.createChooser(shareIntent, null)
        context.startActivity(chooserIntent)
    }
}
