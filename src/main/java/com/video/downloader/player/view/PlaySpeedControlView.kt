/*
 * Shows a panel of five playback speeds for an ExoPlayer PlayerView and closes itself after a
 * choice or after a tap outside the buttons. Each button maps to an index into speedValues.
 * setSpeed applies that speed to the player, marks the chosen button, writes the label here and in
 * the player's tvSpeed, re-enables the controller and calls the dismiss listener. A tap on the
 * panel itself runs the same closing steps without changing the speed. playerView must be set for
 * a speed choice to take effect.
 */
package com.video.downloader.player.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.PlaybackParameters

class PlaySpeedControlView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet
) : RelativeLayout(context, attributeSet), View.OnClickListener {
    var playerView: PlayerView? = null
    private var onDismissListener: SpeedDismissListener? = null
    var childrenCache: HashMap<Int, View>? = null
    /**
     * Indexes 0 to 4 match btnSpeed1 to btnSpeed5; 1.0 sits at index 1, which is why btnSpeed2
     * starts selected.
     */
    val speedValues = floatArrayOf(0.5f, 1.0f, 1.5f, 2.0f, 3.0f)

    interface SpeedDismissListener {
        fun onDismiss()
    }

    init {
        inflate(context, R.layout.change_play_speed_layout, this)
        setOnClickListener(this)
        findCachedView(R.id.btnSpeed1)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed2)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed3)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed4)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed5)?.setOnClickListener(this)
        findCachedView(R.id.btnSpeed2)?.isSelected = true
    }

    fun getOnDismissListener(): SpeedDismissListener? = onDismissListener

    fun setOnDismissListener(onDismiss: SpeedDismissListener) {
        onDismissListener = onDismiss
    }

    /**
     * Each id goes through findViewById once; later calls return it from childrenCache.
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
            // The panel's own listener receives taps that fall outside the speed buttons, and
            // those taps close the panel.
            if (it == this) {
                // We are click on parent view
                playerView?.useController = true
                visibility = GONE

                // Notify
                onDismissListener?.let { listener ->
                    listener.onDismiss()
                }
            }
            else {
                // Set speed player
                when (it.id) {

                    R.id.btnSpeed1 -> {
                        setSpeed(0)
                    }

                    R.id.btnSpeed2 -> {
                        setSpeed(1)
                    }

                    R.id.btnSpeed3 -> {
                        setSpeed(2)
                    }

                    R.id.btnSpeed4 -> {
                        setSpeed(3)
                    }

                    R.id.btnSpeed5 -> {
                        setSpeed(4)
                    }
                }
            }
        }
    }

    /**
     * index must be 0 to 4, or the speedValues lookup throws; with no player attached nothing
     * happens and the panel stays open.
     */
    fun setSpeed(index: Int) {
        playerView?.player?.let {
            val params = it.playbackParameters
            val value = speedValues[index]

            val txtSpeed = findCachedView(R.id.tvCurrentPlaySpeed) as TextView
            listOf(
                findCachedView(R.id.btnSpeed1),
                findCachedView(R.id.btnSpeed2),
                findCachedView(R.id.btnSpeed3),
                findCachedView(R.id.btnSpeed4),
                findCachedView(R.id.btnSpeed5)
            ).forEachIndexed { i, v ->
                v!!.isSelected = i == index
            }

            // Index 2, for example, gives 1.5f and the label 1.5x; the formatting uses the default
            // locale.
            val strText = String.format("%.1fx", value)
            txtSpeed.text = strText
            // Passes the chosen speed together with params.pitch, read before any change.
            it.playbackParameters = PlaybackParameters(value, params.pitch)
            visibility = GONE

            playerView?.apply {
                // tvSpeed is looked up in the player's layout, so if that id is missing no label
                // is written there.
                findViewById<TextView>(R.id.tvSpeed)?.let { t ->
                     t.text = strText
                }
                useController = true
                // The listener fires on every applied speed as well as on the outside tap.
                onDismissListener?.onDismiss()
            }
        }
    }
}
