/*
 * Shows a fixed guide layout. Clicks on its "got it" text view go to a DetailClickHandler, which
 * is given this fragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.handlers.DetailClickHandler
import com.all.social.video.downloader.R

class FacebookGuideFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.layout_facebook_guide, container, false)
        val btnGotIt = view.findViewById<TextView>(R.id.tvGotIt)
        btnGotIt.setOnClickListener(DetailClickHandler(this))
        return view
    }

    companion object {
        const val NONE = 0
    }
}
