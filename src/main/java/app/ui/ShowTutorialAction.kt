/*
 * No-argument function object for Home that opens the tutorial in MainActivity and does nothing
 * once the fragment has no activity.
 */
package app.ui

import com.video.downloader.activity.MainActivity

class ShowTutorialAction(private val fragment: HomeFragment) : () -> Unit {
    override operator fun invoke() {
        // This guard keeps requireActivity from throwing after the fragment detaches.
        if (fragment.activity != null) {
            (fragment.requireActivity() as MainActivity).showTutorial()
        }
    }
}
