// Stand-in for AppLovin MAX's native ad listener (applovin-sdk), which is not served here.
package com.applovin.mediation.nativeAds

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * Lacks the real class's onNativeAdClicked.
 */
abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd?) {}

    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
}
