/*
 * Inflates the tutorial layout and looks up its pager, tab bar and back button, attaching the root
 * by the same rules as the settings binding.
 */
package com.all.social.video.downloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.all.social.video.downloader.R
import com.google.android.material.tabs.TabLayout

/**
 * Views of layout fragment_tutorial (hand-written binding).
 */
class FragmentTutorialBinding private constructor(
    val root: View,
    val viewPager: ViewPager2,
    val tabLayout: TabLayout,
    val backButton: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): FragmentTutorialBinding {
            // Inflating with attachToRoot false returns the layout's own root; parent only
            // supplies its layout params.
            val root = inflater.inflate(R.layout.fragment_tutorial, parent, false)
            // With attachToRoot true but a null parent, the root stays detached.
            if (attachToRoot) {
                parent?.addView(root)
            }
            return FragmentTutorialBinding(
                root,
                root.findViewById(R.id.viewPager),
                root.findViewById(R.id.tabLayout),
                root.findViewById(R.id.backButton)
            )
        }
    }
}
