/*
 * Holds the login screen's views, each looked up once when the binding is built: a progress bar, a
 * web view, and the included loading layout wrapped in its own binding.
 */
package com.video.downloader.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import com.all.social.video.downloader.R
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/** The views of activity_login; loadingLayout is the included layout_loading. */
class ActivityLoginBinding private constructor(val root: LinearLayout) {
    val progressBar: MaterialProgressBar = root.findViewById(R.id.progressBar)
    val webView: WebView = root.findViewById(R.id.webView)
    val loadingLayout: LayoutLoadingBinding = LayoutLoadingBinding.bind(root.findViewById(R.id.loadingLayout))

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): ActivityLoginBinding {
            // The layout is inflated unattached so its layout params come from parent, then added
            // by hand only when asked. The cast throws if the layout root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_login, parent, false) as LinearLayout
            if (attachToRoot) parent?.addView(root)
            return ActivityLoginBinding(root)
        }
    }
}
