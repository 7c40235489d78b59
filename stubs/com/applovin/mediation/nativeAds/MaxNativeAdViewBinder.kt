// Stand-in for AppLovin MAX's native ad view binder (applovin-sdk), which is not served here: it
// names the layout of a native ad and the ids of its parts.
package com.applovin.mediation.nativeAds

class MaxNativeAdViewBinder private constructor(builder: Builder) {
    val layoutResourceId = builder.layoutResourceId
    /**
     * These ids are unused here; the real MaxNativeAdView finds its parts by them.
     */
    val iconImageViewId = builder.iconImageViewId
    val titleTextViewId = builder.titleTextViewId
    val bodyTextViewId = builder.bodyTextViewId
    val mediaContentViewGroupId = builder.mediaContentViewGroupId
    val optionsContentViewGroupId = builder.optionsContentViewGroupId
    val callToActionButtonId = builder.callToActionButtonId

    class Builder(internal val layoutResourceId: Int) {
        internal var iconImageViewId = 0
        internal var titleTextViewId = 0
        internal var bodyTextViewId = 0
        internal var mediaContentViewGroupId = 0
        internal var optionsContentViewGroupId = 0
        internal var callToActionButtonId = 0

        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }

        fun setTitleTextViewId(id: Int) = apply { titleTextViewId = id }

        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }

        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }

        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }

        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }

        fun build() = MaxNativeAdViewBinder(this)
    }
}
