/*
 * Inflates a static guide layout without attaching it to the container, and gives its "got it"
 * text view a DetailClickHandler bound to this fragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.listener.DetailClickHandler
import com.all.social.video.downloader.R

class TwitterGuideFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.layout_twitter_guide, container, false).apply {
            findViewById<TextView>(R.id.tvGotIt).setOnClickListener(DetailClickHandler(this@TwitterGuideFragment))
        }
        return v
    }
}
