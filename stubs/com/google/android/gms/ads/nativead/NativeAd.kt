// Stand-in for Google Mobile Ads' native ad (play-services-ads), which is not served here. No
// AdMob backend exists in the app, so nothing makes one; it describes what a loaded ad offers.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent

/**
 * Lacks destroy(), which the real NativeAd has.
 */
abstract class NativeAd {
    abstract val icon: Image?
    abstract val headline: String?
    abstract val body: String?
    abstract val mediaContent: MediaContent?
    abstract val callToAction: String?

    /** An image asset of the ad. */
    abstract class Image {
        abstract val drawable: Drawable?
    }
}
