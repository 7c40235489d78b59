// Stand-in for Google Mobile Ads' native ad view (play-services-ads), which is not served here: a
// FrameLayout that keeps the asset views registered on it and the ad it shows.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null

    /** The ad shown in this view. */
    private var ad: NativeAd? = null

    fun setNativeAd(ad: NativeAd?) {
        // Only kept; the real view registers it for impression and click tracking.
        this.ad = ad
    }
}
