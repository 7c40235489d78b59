/*
 * Plays one local or remote video, whose path arrives as the "path" intent extra, in an ExoPlayer
 * shown by a PlayerView with extra control and speed panels. The lifecycle callbacks build the
 * player through preparePlayer and tear it down through releasePlayer, at onStart/onStop on API
 * levels above M and at onResume/onPause at M and below. Play-when-ready, window index, position
 * and track-selector parameters are copied into fields when the player is released or the state is
 * saved, so the next player resumes where the last one stopped. The custom control views hold
 * references to the activity and PlayerView, which are bound in onCreate and onResume and cleared
 * in releaseControls.
 */
package com.video.downloader.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.video.downloader.player.view.PlayExtControlView
import com.video.downloader.player.view.PlaySpeedControlView
import errors.PlayerErrorMessageProvider
import handler.DetailClickHandler
import app.model.MediaInfo
import java.util.HashMap

class PlayerActivity : AppCompatActivity(), View.OnClickListener, PlayerControlView.VisibilityListener {

    /**
     * Read from the "path" extra in onCreate and onNewIntent; when it is null, preparePlayer
     * finishes the activity.
     */
    private var videoPath: String? = null

    var playerView: PlayerView? = null
    var player: SimpleExoPlayer? = null
    var mediaItems: List<MediaItem>? = null

    private var trackSelector: DefaultTrackSelector? = null
    private var trackParams: DefaultTrackSelector.Parameters? = null
    /**
     * The last track set seen by onTracksChanged, so unsupported-track toasts appear once per
     * change and not on every repeat event.
     */
    private var trackGroups: Tracks? = null
    private var playbackParams = PlaybackParameters.DEFAULT

    private var autoPlay = false
    /**
     * -1 means there is no saved position, so playback starts from the item's default position.
     */
    private var windowIndex = 0
    private var positionMs: Long = 0

    companion object {
        /**
         * Only the path travels in the intent; mediaInfo is not put into it.
         */
        fun start(context: Context, mediaInfo: MediaInfo, path: String) {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }

    /**
     * Builds the player only when none exists, but it always sets the media items and calls
     * prepare again. It needs trackParams, which onCreate sets, and playerView to be non-null.
     * Example: after onStop saved windowIndex 0 and positionMs 42000, the seek goes to 0:42 and
     * setMediaItems gets resetPosition false so that seek is kept.
     */
    fun preparePlayer(): Boolean {
        if (videoPath == null) {
            finish()
            return false
        }
        if (player == null) {
            mediaItems = listOf(
                MediaItem.Builder()
                    .setUri(Uri.parse(videoPath)).build()
            )

            if (mediaItems!!.isEmpty()) return false

            val dataSourceFactory = DefaultDataSourceFactory(this)
            val extractorsFactory = DefaultExtractorsFactory()
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
            // Uses the PlayerView as the overlay provider for ads the media source might insert.
            mediaSourceFactory.setAdViewProvider(playerView)

            val defaultTrackSelector = DefaultTrackSelector(this)
            trackSelector = defaultTrackSelector
            // Restores the selection that the last player or the saved state left behind.
            defaultTrackSelector.setParameters(trackParams!!)

            // Clearing the last-seen tracks lets the new player warn again about unsupported
            // tracks.
            trackGroups = null
            // Seek back and forward both move by 10000 ms.
            player = SimpleExoPlayer.Builder(this).setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).setMediaSourceFactory(mediaSourceFactory).setTrackSelector(
                trackSelector!!
            ).build()
            player!!.addListener(PlaybackListener())
            player!!.addAnalyticsListener(EventLogger(trackSelector))
            // The true flag lets the player manage audio focus itself.
            player!!.setAudioAttributes(AudioAttributes.DEFAULT, true)
            player!!.playWhenReady = autoPlay
            player!!.playbackParameters = playbackParams
            playerView!!.setPlayer(player)
        }

        // After a fresh start or onNewIntent, windowIndex is -1, so no seek happens and
        // setMediaItems resets to the default position.
        val haveResumePosition = windowIndex != -1
        if (haveResumePosition) {
            player!!.seekTo(windowIndex, positionMs)
        }
        player!!.setMediaItems(mediaItems!!, !haveResumePosition)

        player!!.prepare()

        showControls()
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The PlayerView gets the key first so its controller can handle media keys; only
        // unhandled keys reach the activity.
        return playerView!!.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    /**
     * The selector parameters and resume state are read before release, since the player cannot be
     * queried afterwards. Setting player to null is what makes preparePlayer build a new one.
     */
    private fun releasePlayer() {
        if (player != null) {

            if (trackSelector != null) {
                trackParams = trackSelector!!.parameters
            }
            saveTrackState()
            // The speed is kept too, so it still matches the speed panel's labels.
            playbackParams = player!!.playbackParameters
            player!!.release()
            player = null
            mediaItems = emptyList()
            trackSelector = null
        }

    }

    private fun releaseControls() {
        // Drops the references the custom views hold, so they no longer point at this activity or
        // its PlayerView.
        val playExtControlView = findCachedView(R.id.playExtControlView) as PlayExtControlView?
        playExtControlView?.let {
            it.activity = null
            it.playerView = null
        }
        val playSpeedControlView = findCachedView(R.id.playSpeedControlView) as PlaySpeedControlView?
        playSpeedControlView?.playerView = null
    }

    private fun showControls() {
        val playExtControlView = findCachedView(R.id.playExtControlView) as PlayExtControlView?
        playExtControlView?.visibility = View.VISIBLE
    }

    private fun showToast(messageId: Int) {
        val message = getString(messageId)
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    private fun saveTrackState() {
        val player = player
        player?.let {
            autoPlay = it.playWhenReady
            windowIndex = it.currentWindowIndex
            // The position is clamped so that a negative content position is saved as 0.
            positionMs = Math.max(0L, it.contentPosition)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_player)

        videoPath = intent.getStringExtra("path")

        val playerView: PlayerView = findCachedView(R.id.playerView) as PlayerView
        playerView.setControllerVisibilityListener(this)
        playerView.setErrorMessageProvider(PlayerErrorMessageProvider(this))
        playerView.requestFocus()
        playerView.setShowFastForwardButton(true)
        this.playerView = playerView

        val playExtControlView = findCachedView(R.id.playExtControlView) as PlayExtControlView
        playExtControlView.playerView = this.playerView
        playExtControlView.activity = this

        val playSpeedControlView = findCachedView(R.id.playSpeedControlView) as PlaySpeedControlView
        playSpeedControlView.playerView = this.playerView

        playSpeedControlView.setOnDismissListener(object : PlaySpeedControlView.SpeedDismissListener {
            override fun onDismiss() {
                this@PlayerActivity.playerView?.let {
                    it.showController()
                }
            }
        })

        val tvSpeed = findCachedView(R.id.tvSpeed) as TextView
        tvSpeed.setOnClickListener(DetailClickHandler(this))

        // A restored bundle must hold "track_selector_parameters", which onSaveInstanceState
        // always writes; getBundle!! throws otherwise.
        if (bundle != null) {
            trackParams = DefaultTrackSelector.Parameters.CREATOR.fromBundle(bundle.getBundle("track_selector_parameters")!!)
            autoPlay = bundle.getBoolean("auto_play")
            windowIndex = bundle.getInt("window")
            positionMs = bundle.getLong("position")
        } else {
            val builder = DefaultTrackSelector.ParametersBuilder(this)
            trackParams = builder.build()

            // A fresh launch plays at once from the default position.
            autoPlay = true
            windowIndex = -1
            positionMs = C.TIME_UNSET
        }
    }

    override fun onDestroy() {
        releaseControls()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Tears down the current playback, then resets to fresh-launch defaults for the new path.
        // The player is rebuilt in onResume, because player is null there.
        releasePlayer()
        releaseControls()
        videoPath = intent.getStringExtra("path")
        autoPlay = true
        windowIndex = -1
        positionMs = C.TIME_UNSET
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // On API 24 and later an activity can stay visible in multi-window while paused, so there
        // the player is kept until onStop; at M and below it is released here.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null && playerView!!.videoSurfaceView is GLSurfaceView) {
                val view = playerView!!.videoSurfaceView as GLSurfaceView
                view.onPause()
            }
            releasePlayer()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was interrupted, so nothing is done.
        if (grantResults.isEmpty()) {
            return
        }
        // Only the first permission's result is checked.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            preparePlayer()
            return
        }
        showToast(R.string.storage_permission_denied)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Binds the controls again after onNewIntent released them.
        val playExtControlView = findCachedView(R.id.playExtControlView) as PlayExtControlView
        playExtControlView.playerView = playerView
        playExtControlView.activity = this
        (findCachedView(R.id.playSpeedControlView) as PlaySpeedControlView).playerView = playerView
        // On newer API levels onStart normally has built the player already. The null check covers
        // onNewIntent, which can release it without onStart running again.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            preparePlayer()
            if (playerView != null && playerView!!.videoSurfaceView is GLSurfaceView) {
                (playerView!!.videoSurfaceView as GLSurfaceView).onResume()
            }
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        // Takes the live selector's parameters when a player exists, else keeps those stored at
        // the last release.
        trackParams = if (trackSelector != null) trackSelector!!.parameters else trackParams
        saveTrackState()
        // These keys must match the ones onCreate reads back.
        bundle.putBundle("track_selector_parameters", trackParams!!.toBundle())
        bundle.putBoolean("auto_play", autoPlay)
        bundle.putInt("window", windowIndex)
        bundle.putLong("position", positionMs)
    }

    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            preparePlayer()
            if (playerView != null && playerView!!.videoSurfaceView is GLSurfaceView) {
                (playerView!!.videoSurfaceView as GLSurfaceView).onResume()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null && playerView!!.videoSurfaceView is GLSurfaceView) {
                (playerView!!.videoSurfaceView as GLSurfaceView).onPause()
            }
            releasePlayer()
        }
    }

    /**
     * Mirrors the controller's visibility onto the extra control panel.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showControls()
        } else {
            findCachedView(R.id.playExtControlView)?.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
    }

    private val viewCache = HashMap<Int, View?>()

    /**
     * Caches findViewById results by id. A null result is stored too, but the null check looks it
     * up again on the next call.
     */
    private fun findCachedView(resourceId: Int): View? {
        var view = viewCache[resourceId]
        if (view == null) {
            view = findViewById(resourceId)
            viewCache[resourceId] = view
        }
        return view
    }

    private inner class PlaybackListener : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            showControls()
        }

        override fun onPlayerError(error: PlaybackException) {
            // When playback falls behind a live window, it seeks to the current window's default
            // position and prepares again instead of showing the error.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player!!.seekTo(player!!.currentWindowIndex, C.TIME_UNSET)
                player!!.prepare()
            } else {
                showControls()
            }
        }

        override fun onTracksChanged(trackGroups: Tracks) {
            showControls()
            // Tracks are compared with the last set seen, so the toasts appear only for a new
            // track set.
            if (trackGroups != this@PlayerActivity.trackGroups) {
                val mappedTrackInfo = trackSelector!!.currentMappedTrackInfo

                if (mappedTrackInfo != null) {
                    // A toast shows when video or audio tracks exist but no renderer can play
                    // them.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        this@PlayerActivity.showToast(R.string.error_unsupported_video)
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        this@PlayerActivity.showToast(R.string.error_unsupported_audio)
                    }
                }

                this@PlayerActivity.trackGroups = trackGroups
            }
        }
    }
}
