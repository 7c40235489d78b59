/*
 * Inflates the settings layout and looks up its list and back button. inflate uses parent only for
 * layout params and adds the root itself when asked.
 */
package com.all.social.video.downloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

/**
 * Views of layout fragment_settings (hand-written binding).
 */
class FragmentSettingsBinding private constructor(
    val root: View,
    val recyclerView: RecyclerView,
    val backButton: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): FragmentSettingsBinding {
            // false here makes inflate return the layout's root rather than the parent, while
            // layout params still come from parent.
            val root = inflater.inflate(R.layout.fragment_settings, parent, false)
            if (attachToRoot) {
                // With a null parent, nothing is attached.
                parent?.addView(root)
            }
            return FragmentSettingsBinding(
                root,
                root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.backButton)
            )
        }
    }
}
