/*
 * Inflates or binds the main activity layout and keeps its fragment container, looked up once.
 * inflate goes through bind, so both paths produce the same binding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.all.social.video.downloader.R

/**
 * Views of layout activity_main (hand-written binding).
 */
class ActivityMainBinding private constructor(
    val root: View,
    val fragmentContainer: FrameLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, parent, false)
            if (attachToRoot) {
                parent?.addView(root)
            }
            return bind(root)
        }

        /**
         * Works on a root that is already inflated, for example one set as content by other means,
         * without inflating again.
         */
        @JvmStatic
        fun bind(root: View): ActivityMainBinding =
            ActivityMainBinding(root, root.findViewById(R.id.fragment_container))
    }
}
