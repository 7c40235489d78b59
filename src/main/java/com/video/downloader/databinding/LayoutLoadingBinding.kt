/*
 * Wraps a loading layout that is already inflated inside another layout and looks up its
 * loadingView once. bind never inflates anything.
 */
package com.video.downloader.databinding

import android.view.View
import com.all.social.video.downloader.R

/** The views of layout_loading: loadingView covers the page while it loads. */
class LayoutLoadingBinding private constructor(val root: View) {
    val loadingView: View = root.findViewById(R.id.loadingView)

    companion object {
        @JvmStatic
        fun bind(root: View): LayoutLoadingBinding = LayoutLoadingBinding(root)
    }
}
