// Stand-in for AppLovin MAX's interstitial (applovin-sdk), which is not served here: no ad
// network stands behind it, so a load fails with no fill and a show fails, both reported to the
// listener on the main thread. Under AppLovinSdk.testFill a load gives a placeholder that, once
// shown, reports itself displayed and hidden at once.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.NoFillError
import com.applovin.sdk.AppLovinSdk

/**
 * The activity is ignored here; the real interstitial shows its full-screen ad from it.
 */
class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val ad = object : MaxAd {}
    private var listener: MaxAdListener? = null

    /** True once a placeholder has loaded, until it is shown. */
    var isReady: Boolean = false
        private set

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        val fill = AppLovinSdk.testFill
        handler.post {
            isReady = fill
            if (fill) listener?.onAdLoaded(ad) else listener?.onAdLoadFailed(adUnitId, NoFillError)
        }
    }

    /** Drops the listener and any load or show still to be reported. */
    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        listener = null
    }

    fun showAd() {
        val shown = isReady
        isReady = false
        handler.post {
            if (shown) {
                // onAdClicked never comes here, unlike a real ad that is tapped.
                listener?.onAdDisplayed(ad)
                listener?.onAdHidden(ad)
            } else {
                listener?.onAdDisplayFailed(ad, NoFillError)
            }
        }
    }
}
