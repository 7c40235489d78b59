/*
 * Inflates the media_info_detail sheet and passes its title, path, size, duration and date lines
 * plus the action button to the private constructor. One inflate call therefore yields a complete,
 * matching set of views.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.all.social.video.downloader.R

/**
 * Views of layout media_info_detail, the detail sheet of one file (hand-written binding).
 * actionButton opens the rename dialog.
 */
class MediaInfoDetailBinding private constructor(
    val root: View,
    val titleView: TextView,
    val pathView: TextView,
    val sizeView: TextView,
    val durationView: TextView,
    val dateView: TextView,
    val actionButton: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): MediaInfoDetailBinding {
            // attachToRoot false keeps the returned view as the layout root; if attaching is asked
            // for, it follows by hand.
            val root = inflater.inflate(R.layout.media_info_detail, parent, false)
            if (attachToRoot) {
                parent?.addView(root)
            }
            // Ids and field names differ: the tvDetail ids fill the matching View fields and
            // btnRename fills actionButton, so a renamed id must change here too.
            return MediaInfoDetailBinding(
                root,
                root.findViewById(R.id.tvDetailTitle),
                root.findViewById(R.id.tvDetailPath),
                root.findViewById(R.id.tvDetailSize),
                root.findViewById(R.id.tvDetailDuration),
                root.findViewById(R.id.tvDetailDate),
                root.findViewById(R.id.btnRename)
            )
        }
    }
}
