/*
 * Handles a tap on the player's speed label: it shows the speed panel and hides the player's
 * controls.
 */
package handler

import android.view.View
import com.all.social.video.downloader.R
import com.video.downloader.player.PlayerActivity

/**
 * Tap on the player's speed label: opens the speed panel and turns the controller off until the
 * panel is dismissed.
 */
class DetailClickHandler(private val activity: PlayerActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.findViewById<View>(R.id.playSpeedControlView).visibility = View.VISIBLE
        // When playerView is null, only the panel is shown.
        activity.playerView?.useController = false
    }
}
