/*
 * Runs PlayerActivity under Robolectric on files in StandIns.mediaDir. It covers opening from the
 * history list, the speed, rotate, lock and mute controls, and the error shown for a file that is
 * not video. open builds the activity with setup, so it is created, started and resumed with the
 * given intent, whose "path" extra names the file. The tests read playback through
 * activity.player, expecting it to be rebuilt after stop and start while speed and position carry
 * over.
 */
package com.video.downloader.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.download.task.DownloadState
import app.model.MediaInfo
import app.ui.DownloadedHistoryFragment
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.Player
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.StandIns
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private fun open(intent: Intent) =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    @Test
    fun historyOpensThePlayerOnTheDownloadedFile() {
        val uri = Uri.fromFile(File(StandIns.mediaDir, "clip.mp4")).toString()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIns.settle(300)
        // The only record pushed into allMediaLiveData, so History's first row is this COMPLETED
        // file.
        val media = MediaInfo(key = "player-history.mp4", type = "facebook", status = DownloadState.COMPLETED.ordinal,
            title = "facebook_clip.mp4", uri = uri)
        VideoDownloaderApplication.getInstance().downloadManager.allMediaLiveData.value = arrayListOf(media)
        main.findViewById<View>(R.id.historyButton).performClick()
        StandIns.settle(300)
        // Found by the tag MainActivity gives History after the button click.
        val history = main.supportFragmentManager.findFragmentByTag("FragmentDownloadedHistory") as DownloadedHistoryFragment
        val item = history.binding.rvList.findViewHolderForAdapterPosition(0)!!.itemView
        item.findViewById<View>(R.id.ivThumbnail).performClick()

        // Robolectric records the started intent instead of launching it, so the test opens the
        // player itself with open.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(uri, intent.getStringExtra("path"))
        val player = open(intent).get().player!!
        assertTrue(StandIns.settle { player.playbackState == Player.STATE_READY })
        // clip.mp4 is expected to last about 2000 ms, within 100 ms.
        assertEquals(2000.0, player.duration.toDouble(), 100.0)
        // Robolectric's device has no decoders, so both tracks are unsupported and say so.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_unsupported_video)))
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_unsupported_audio)))
    }

    @Test
    fun controlsChangeSpeedRotateLockAndMute() {
        val path = File(StandIns.mediaDir, "clip.mp4").absolutePath
        // Opened on another file, then handed this one: the new file plays, and the controls below
        // still reach the activity and the player.
        val controller = open(Intent().putExtra("path", File(StandIns.mediaDir, "dash.mp4").absolutePath))
        controller.pause().newIntent(Intent().putExtra("path", path)).resume()
        val activity = controller.get()
        // The media item's URI is compared to the plain absolute path from the new intent.
        assertEquals(path, activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val playerView = activity.playerView!!
        val speedPanel = activity.findViewById<View>(R.id.playSpeedControlView)

        // Speed: the label opens the panel, a button sets 2x with the pitch kept and closes it.
        activity.findViewById<View>(R.id.tvSpeed).performClick()
        // While the speed panel is open, the player's own controller is turned off.
        assertEquals(View.VISIBLE, speedPanel.visibility)
        assertFalse(playerView.useController)
        activity.findViewById<View>(R.id.btnSpeed4).performClick()
        assertEquals(2f, activity.player!!.playbackParameters.speed)
        assertEquals(1f, activity.player!!.playbackParameters.pitch)
        assertEquals(View.GONE, speedPanel.visibility)
        assertTrue(playerView.useController)
        assertEquals("2.0x", activity.findViewById<TextView>(R.id.tvSpeed).text.toString())
        assertEquals("2.0x", activity.findViewById<TextView>(R.id.tvCurrentPlaySpeed).text.toString())
        // Speed and position outlive the player released at stop and rebuilt at start.
        activity.player!!.seekTo(1500)
        controller.pause().stop().start().resume()
        assertEquals(2f, activity.player!!.playbackParameters.speed)
        assertEquals(1500.0, activity.player!!.currentPosition.toDouble(), 50.0)

        activity.findViewById<View>(R.id.btnRotatePlayer).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)

        // Lock: controller off, the lock button hides after 4 s, a tap on the overlay shows it.
        val overlay = activity.findViewById<View>(R.id.playExtControlView)
        val lock = activity.findViewById<View>(R.id.btnLockScreen)
        lock.performClick()
        assertFalse(playerView.useController)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnMuteVolume).visibility)
        // Advances the main looper's clock by 4.1 s, just past the 4 s hide delay, running the
        // delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals(View.GONE, lock.visibility)
        overlay.performClick()
        assertEquals(View.VISIBLE, lock.visibility)
        lock.performClick()
        assertTrue(playerView.useController)

        // Found again after unlocking; it was hidden while locked and must respond now.
        val mute = activity.findViewById<View>(R.id.btnMuteVolume)
        mute.performClick()
        assertEquals(0f, activity.player!!.volume)
        mute.performClick()
        assertEquals(1f, activity.player!!.volume)
    }

    @Test
    fun fileThatIsNotAVideoShowsTheError() {
        // A text file the player cannot read; settle waits for playerError, then 200 ms more for
        // the error text.
        val file = File(StandIns.mediaDir, "clip.txt")
        val activity = open(Intent().putExtra("path", file.absolutePath)).get()
        assertTrue(StandIns.settle { activity.player!!.playerError != null })
        StandIns.settle(200)
        val message = activity.findViewById<TextView>(R.id.exo_error_message)
        assertEquals(activity.getString(R.string.error_generic), message.text.toString())
    }
}
