/*
 * Draws an overlay over an ExoPlayer PlayerView with rotate, lock and mute buttons, all routed
 * through one onClick. Locking turns off the player's controller, hides rotate and mute and queues
 * a delayed message. LockHideHandler then hides the lock button and makes the overlay clickable,
 * so a tap on the overlay brings the button back for another delay. Unlocking restores the
 * controller and cancels any queued hide. The caller must set playerView and activity before the
 * buttons can act, and child views are looked up once and kept in childrenCache.
 */
package com.video.downloader.player.view

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ExoPlayer
import java.lang.ref.WeakReference

class PlayExtControlView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet
) : ConstraintLayout(context, attributeSet), View.OnClickListener {
    /**
     * Lock, mute and the delayed hide all read this; while it is null they leave playback
     * untouched.
     */
    var playerView: PlayerView? = null
    /**
     * Only the rotate button uses it; with no activity the tap does nothing.
     */
    var activity: Activity? = null
    /**
     * Created on the first lookup by findCachedView and then filled with each id it resolves.
     */
    var childrenCache: HashMap<Int, View>? = null
    var hideHandler: LockHideHandler? = null

    // Hides the lock button after a delay while the player is locked
    class LockHideHandler(playExtControlView: PlayExtControlView) :
        Handler(Looper.getMainLooper()) {
        /**
         * Weak, so a queued delayed message does not keep the view alive; a cleared reference
         * turns the message into a no-op.
         */
        private val viewRef: WeakReference<PlayExtControlView>

        init {
            viewRef = WeakReference(playExtControlView)
        }

        /**
         * Message 0 is the only one acted on, and it hides the lock button only while the player
         * is still locked (useController false); if the user unlocked first, it changes nothing.
         */
        override fun handleMessage(message: Message) {
            if (message.what == 0) {
                // Clears any other queued hide, so an older pending message cannot fire
                // afterwards.
                removeMessages(0)
                val playExtControlView = viewRef.get()
                if (!(playExtControlView == null || playExtControlView.playerView == null || playExtControlView.playerView!!.useController)) {
                    val findCachedView = playExtControlView.findCachedView(
                        R.id.btnLockScreen
                    )
                    findCachedView?.visibility = View.GONE
                    // Once the button is hidden the overlay takes taps, which reach onClick's last
                    // branch to show the button again.
                    playExtControlView.isClickable = true
                }
            }
        }
    }

    init {
        inflate(context, R.layout.exoplayer_ext_control_view, this)
        findCachedView(R.id.btnRotatePlayer)?.setOnClickListener(this)
        findCachedView(R.id.btnLockScreen)?.setOnClickListener(this)
        findCachedView(R.id.btnMuteVolume)?.setOnClickListener(this)
        setOnClickListener(this)
        hideHandler = LockHideHandler(this)
        // Must come after setOnClickListener, which makes the view clickable; at start the overlay
        // lets taps pass through to the player.
        isClickable = false
    }

    /**
     * Resolves each id with findViewById only on its first request; later calls are served from
     * childrenCache.
     */
    fun findCachedView(viewId: Int): View? {
        if (childrenCache == null) {
            childrenCache = HashMap()
        }
        val childrenCacheTmp: HashMap<Int, View> = childrenCache!!
        var view = childrenCacheTmp[viewId]
        if (view == null) {
            view = findViewById(viewId)
            childrenCacheTmp[viewId] = view
        }
        return view
    }

    override fun onClick(view: View?) {
        view?.let {

            if (it.id == R.id.btnRotatePlayer) {

                // Rotate device screen
                activity?.let { ac ->
                    if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        // Any orientation other than landscape, including undefined, switches to
                        // user landscape; landscape switches to portrait.
                        ac.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    } else {
                        ac.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            } else if (it.id == R.id.btnLockScreen) {

                // Lock/Unlock player
                playerView?.let {
                    // Locks only when the controller is enabled; if playerView is null or the
                    // player is already locked, control falls through to the unlock steps.
                    if (it.useController) {
                        it.useController = false
                        findCachedView(R.id.btnRotatePlayer)?.visibility = GONE
                        findCachedView(R.id.btnMuteVolume)?.visibility = GONE
                        (findCachedView(R.id.btnLockScreen) as ImageView).setImageResource(
                            R.drawable.ic_lock
                        )
                        it.hideController()
                        // Starts the 4000 ms countdown after which LockHideHandler hides the lock
                        // button.
                        hideHandler?.sendEmptyMessageDelayed(0, 4000)
                        visibility = View.VISIBLE
                        // Returning here skips the unlock steps below.
                        return
                    }
                }

                // Unlock player
                playerView?.useController = true
                // The hide queued by the lock must not fire after a new lock.
                hideHandler?.removeMessages(0)
                findCachedView(R.id.btnRotatePlayer)?.visibility = View.VISIBLE
                findCachedView(R.id.btnMuteVolume)?.visibility = View.VISIBLE
                (findCachedView(R.id.btnLockScreen) as ImageView).setImageResource(
                    R.drawable.ic_lock_open
                )
                playerView?.showController()
            } else if (it.id == R.id.btnMuteVolume) {
                playerView?.player?.let {
                    if (it is ExoPlayer) {
                        // Exactly zero counts as muted, and unmuting sets the volume to 1f rather
                        // than any earlier level; players that are not ExoPlayer are left
                        // unchanged.
                        val isMute = it.volume == 0f
                        if (isMute) {
                            it.volume = 1f
                            (findCachedView(R.id.btnMuteVolume) as ImageView).setImageResource(
                                R.drawable.ic_volume_on
                            )
                        }
                        else {
                            it.volume = 0f
                            (findCachedView(R.id.btnMuteVolume) as ImageView).setImageResource(
                                R.drawable.ic_volume_off
                            )
                        }
                    }
                }
            } else {
                // Taps on the overlay itself land here, and they act only once the lock button has
                // been hidden after the lock's delay.
                if (this == view) {

                    // Show lock button again, it hides itself after a delay
                    findCachedView(R.id.btnLockScreen)?.let {

                        if (it.visibility != View.VISIBLE) {
                            it.visibility = View.VISIBLE
                            hideHandler?.sendEmptyMessageDelayed(0, 4000)
                            // The overlay stops taking taps until the next delayed hide makes it
                            // clickable again.
                            isClickable = false
                        }
                    }
                }
            }
        }
    }
}
