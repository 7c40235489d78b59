/*
 * A WebView whose constructors pass straight to the platform; setOverScrollMode catches and
 * discards any Throwable the platform call throws.
 */
package com.video.downloader.view.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class CustomWebView : WebView {
    constructor(context: Context?) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun setOverScrollMode(mode: Int) {
        try {
            super.setOverScrollMode(mode)
        } catch (ignored: Throwable) {

        }
    }

}
