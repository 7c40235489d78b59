// Stand-in for Google Mobile Ads' media view (play-services-ads), which is not served here: a
// FrameLayout that keeps the media content it is given.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    /** The content shown in this view. */
    private var content: MediaContent? = null

    fun setMediaContent(content: MediaContent?) {
        // Only kept here; the real view draws the media.
        this.content = content
    }
}
