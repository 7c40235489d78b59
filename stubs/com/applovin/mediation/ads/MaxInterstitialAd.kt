// Stand-in for AppLovin MAX's interstitial (applovin-sdk), which is not served here: no ad
// network stands behind it, so a load fails with no fill and a show fails, both reported to the
// listener on the main thread.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.NoFillError

class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null

    /** Never true: no ad is ever loaded. */
    val isReady: Boolean
        get() = false

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        handler.post { listener?.onAdLoadFailed(adUnitId, NoFillError) }
    }

    fun showAd() {
        handler.post { listener?.onAdDisplayFailed(object : MaxAd {}, NoFillError) }
    }
}
