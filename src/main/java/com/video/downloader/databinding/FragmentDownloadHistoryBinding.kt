/*
 * Inflates the download history layout and looks up its list and its four header images once,
 * passing them all to the private constructor. Callers reach the views only through this binding,
 * so nothing looks them up again.
 */
package com.video.downloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

/**
 * Views of layout fragment_download_history (hand-written binding).
 */
class FragmentDownloadHistoryBinding private constructor(
    val root: View,
    val rvList: RecyclerView,
    val ivBack: ImageView,
    val ivMore: ImageView,
    val btnGuide: ImageView,
    val btnRemoveAds: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): FragmentDownloadHistoryBinding {
            // Inflated unattached so the layout params come from parent. The view is added to
            // parent only when attachToRoot is true, and a null parent leaves it detached.
            val root = inflater.inflate(R.layout.fragment_download_history, parent, false)
            if (attachToRoot) {
                parent?.addView(root)
            }
            return FragmentDownloadHistoryBinding(
                root,
                root.findViewById(R.id.rvList),
                root.findViewById(R.id.ivBack),
                root.findViewById(R.id.ivMore),
                root.findViewById(R.id.btnGuide),
                root.findViewById(R.id.btnRemoveAds)
            )
        }
    }
}
