/*
 * Reports a failed module install request to analytics, with its error code.
 */
package split

import android.os.Bundle
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.video.downloader.dynamic.SplitProvider

/** Logs a failed module install request with its error code. */
class SplitInstallFailureListener(private val provider: SplitProvider) : OnFailureListener {
    override fun onFailure(e: Exception) {
        val bundle = Bundle()
        // Only a SplitInstallException carries an error code; any other exception is logged with
        // an empty bundle.
        if (e is SplitInstallException) {
            bundle.putInt("error_code", e.errorCode)
        }
        // Any error from analytics is swallowed, so the failure handler itself never throws.
        try {
            Firebase.analytics.logEvent("split_download_failure", bundle)
        } catch (_: Throwable) {
        }
    }
}
