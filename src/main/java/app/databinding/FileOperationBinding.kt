/*
 * Inflates the file_operation sheet and exposes its root and five action buttons, each looked up
 * once when inflate runs. The constructor is private, so inflate is the only way to get one, and
 * every field always belongs to the same inflated tree.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.all.social.video.downloader.R

/**
 * Views of layout file_operation, the more-actions sheet of one file (hand-written binding).
 */
class FileOperationBinding private constructor(
    val root: View,
    val playButton: TextView,
    val detailsButton: TextView,
    val scanButton: TextView,
    val deleteButton: TextView,
    val openSocialButton: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): FileOperationBinding {
            // Inflated with attachToRoot false so the layout's own root comes back; parent, when
            // given, still supplies its layout params.
            val root = inflater.inflate(R.layout.file_operation, parent, false)
            if (attachToRoot) {
                // Attached by hand only when asked; with a null parent nothing is attached.
                parent?.addView(root)
            }
            return FileOperationBinding(
                root,
                root.findViewById(R.id.playButton),
                root.findViewById(R.id.detailsButton),
                root.findViewById(R.id.scanButton),
                root.findViewById(R.id.deleteButton),
                root.findViewById(R.id.openSocialButton)
            )
        }
    }
}
