// Stand-in for Google Mobile Ads' media content (play-services-ads), which is not served here: the
// video or main image of a native ad.
package com.google.android.gms.ads

/**
 * Empty, unlike the real one with aspect ratio and video controller.
 */
interface MediaContent
