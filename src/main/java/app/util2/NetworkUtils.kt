/*
 * Checks connectivity through the deprecated activeNetworkInfo; a missing ConnectivityManager or
 * no active network both give false.
 */
package app.util2

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** True when the device has an active, connected network. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }
}
