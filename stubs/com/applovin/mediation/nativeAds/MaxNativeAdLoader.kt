// Stand-in for AppLovin MAX's native ad loader (applovin-sdk), which is not served here: no ad
// network stands behind it, so every load fails with no fill (or, under AppLovinSdk.testFill,
// gives back the view it was handed as a placeholder), reported on the main thread unless the
// loader was destroyed first.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.NoFillError
import com.applovin.sdk.AppLovinSdk

class MaxNativeAdLoader(private val adUnitId: String, context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stored but never called here; the real loader calls it for each paid impression.
     */
    private var revenueListener: MaxAdRevenueListener? = null
    private var nativeAdListener: MaxNativeAdListener? = null

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        nativeAdListener = listener
    }

    fun loadAd(nativeAdView: MaxNativeAdView?) {
        val fill = AppLovinSdk.testFill
        handler.post {
            if (fill) {
                nativeAdListener?.onNativeAdLoaded(nativeAdView, object : MaxAd {})
            } else {
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, NoFillError)
            }
        }
    }

    /** Releases one loaded ad; the stand-in holds none. */
    fun destroy(nativeAd: MaxAd?) {}

    /** Drops the listeners and any load still to be reported. */
    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        revenueListener = null
        nativeAdListener = null
    }
}
