/*
 * Keeps usage counters and sends download and click events to analytics. Bundle fields are added
 * only when they are present.
 */
package stats

import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Usage counters kept in the "app_analytics" preferences, and the download events sent to
 * analytics.
 */
object AdConfig {
    /**
     * Has to be assigned before first use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences
    var downloadCount: Long = 0L
    var appOpenCount: Long = 0L
    var lastAskRatingTime: Long = 0L
    var hasRated: Boolean = false

    /** Logs a download event for one media key; error is left out when null. */
    fun logEvent(name: String, key: String, type: String, error: String?) {
        val bundle = Bundle()
        bundle.putString("key", key)
        bundle.putString("type", type)
        if (error != null) {
            bundle.putString("error_code", error)
        }
        // runCatching keeps an analytics failure from reaching the caller.
        runCatching { Firebase.analytics.logEvent(name, bundle) }
    }

    /** Logs a "click_download_button" event; null fields are left out. */
    fun logDownloadClick(type: String, phase: String, errorCode: String? = null, host: String? = null) {
        val bundle = Bundle()
        bundle.putString("type", type)
        bundle.putString("phase", phase)
        // The error code goes under the same key, error_code, that logEvent uses.
        if (errorCode != null) {
            bundle.putString("error_code", errorCode)
        }
        if (host != null) {
            bundle.putString("host", host)
        }
        runCatching { Firebase.analytics.logEvent("click_download_button", bundle) }
    }
}
