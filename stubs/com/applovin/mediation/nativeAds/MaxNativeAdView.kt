// Stand-in for AppLovin MAX's native ad view (applovin-sdk), which is not served here: it
// inflates the binder's layout as its main view.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * No getters for its parts here, unlike the real view.
 */
class MaxNativeAdView(binder: MaxNativeAdViewBinder, context: Context) : FrameLayout(context) {
    val mainView: View = LayoutInflater.from(context).inflate(binder.layoutResourceId, this, false)

    init {
        addView(mainView)
    }
}
