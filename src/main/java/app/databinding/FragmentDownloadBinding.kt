/*
 * Inflates the Home screen layout and exposes its URL input, list, loading view and buttons as
 * fields. Unlike the other bindings, the lookups run as property initializers in declaration order
 * while the object is built. Every field is therefore fixed once inflate returns.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.google.android.material.button.MaterialButton
import com.video.downloader.view.URLInputView

/** The views of fragment_download (Home). */
class FragmentDownloadBinding private constructor(val root: LinearLayout) {
    /**
     * Each lookup runs once, so a child that later replaces one in root is not picked up by these
     * fields.
     */
    val urlEditText: URLInputView = root.findViewById(R.id.urlEditText)
    val rvList: RecyclerView = root.findViewById(R.id.rvList)
    val loading: View = root.findViewById(R.id.loading)
    val loginButton: MaterialButton = root.findViewById(R.id.loginButton)
    val fbLoginStatus: ImageView = root.findViewById(R.id.fbLoginStatus)
    val settingsButton: MaterialButton = root.findViewById(R.id.settingsButton)
    val historyButton: MaterialButton = root.findViewById(R.id.historyButton)
    val removeAdsButton: MaterialButton = root.findViewById(R.id.removeAdsButton)
    val tutorialButton: MaterialButton = root.findViewById(R.id.tutorialButton)
    val downloadButton: MaterialButton = root.findViewById(R.id.downloadButton)
    val pasteButton: MaterialButton = root.findViewById(R.id.pasteButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): FragmentDownloadBinding {
            // The cast holds only while fragment_download's root element is a LinearLayout; any
            // other root makes inflate throw ClassCastException.
            val root = inflater.inflate(R.layout.fragment_download, parent, false) as LinearLayout
            if (attachToRoot) parent?.addView(root)
            return FragmentDownloadBinding(root)
        }
    }
}
