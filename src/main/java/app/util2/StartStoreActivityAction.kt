/*
 * Starts the held intent when invoked; StoreOpener posts it to open the store app.
 */
package app.util2

import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Lambda

class StartStoreActivityAction(@JvmField val context: Context, @JvmField val intent: Intent) :
    Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        context.startActivity(intent)
    }
}
