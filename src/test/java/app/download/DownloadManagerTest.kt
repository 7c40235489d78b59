/*
 * Robolectric tests that drive downloads end to end, from the Home link field through the quality
 * sheet to rows in the Home and History lists, notifications, WorkManager and the stored records.
 * TestServer is a loopback HttpServer that serves files from StandIns.mediaDir. It can fail every
 * request, or send half a file and hold the connection until its gate opens, so tests can watch
 * failure, retry, pause and resume by Range requests, and cancellation. Before each test, network
 * fakes an active Wi-Fi connection through the shadow ConnectivityManager. Most tests launch
 * MainActivity, start a download by choosing a variant or by calling dm.startDownload, poll with
 * settle until the MediaInfo is done, and compare the saved bytes with the served file. tearDown
 * releases the gate, stops the server and destroys the activity.
 */
package app.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import app.dialog.QualitySheet
import app.download.task.DownloadState
import app.model.MediaInfo
import com.all.social.video.downloader.R
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.noti5.Noti5Manager
import com.video.downloader.view.URLInputView
import com.video.downloader.work.DownloadWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import standin.MediaFolder
import testsupport.StandIns
import testsupport.StandIns.settle
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    /**
     * These are getters rather than cached values, so once pendingDownloadRestartsAfterRestart
     * swaps in a new app.downloadManager, every later use of dm reaches the new manager.
     */
    private val app: VideoDownloaderApplication get() = VideoDownloaderApplication.getInstance()
    private val dm: DownloadManager get() = app.downloadManager
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Both are kept in fields so tearDown can shut them down even when an assertion fails partway
     * through a test.
     */
    private var controller: ActivityController<MainActivity>? = null
    private var server: TestServer? = null

    @Before
    fun setUp() = network(wifi = true)

    @After
    fun tearDown() {
        // stop counts the gate down before stopping the server, so a handler blocked in gate.await
        // returns at once instead of waiting out its 20 seconds.
        server?.stop()
        // Null-safe because some tests never call launch; the calls run pause, then stop, then
        // destroy, the order an activity's lifecycle expects.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * The stand-in media at /NAME. While failing, requests get 500; with a gate, a request from
     * byte 0 gets half of the file, then waits for the gate before the connection ends.
     */
    private class TestServer(@Volatile var failing: Boolean = false, val gated: Boolean = false) {
        /**
         * This is a one-shot latch. After countDown, a gated request from byte 0 still gets only
         * half the file, but await no longer blocks, so the connection closes right away with the
         * body cut short.
         */
        val gate = CountDownLatch(1)
        /**
         * Holds the Range header of every request, with "" when there is none. A
         * CopyOnWriteArrayList lets handler threads add entries while the test thread reads them.
         */
        val ranges = CopyOnWriteArrayList<String>()
        /**
         * Port 0 binds any free loopback port, which url later reads back. A backlog of 0 leaves
         * the queue length to the system default.
         */
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

        init {
            http.createContext("/") { handle(it) }
            // A cached pool gives each exchange its own thread. A handler blocked on the gate
            // therefore cannot hold back a resume request or a retry.
            http.executor = Executors.newCachedThreadPool()
            http.start()
        }

        fun url(name: String) = "http://127.0.0.1:${http.address.port}/$name"

        private fun handle(exchange: HttpExchange) {
            // A missing Range header is recorded as "", so it never counts as a gated request.
            val range = exchange.requestHeaders.getFirst("Range").orEmpty()
            ranges.add(range)
            // requestURI.path leaves out the query. For example, "dash.mp4?sig=a/b" maps to the
            // file dash.mp4 in StandIns.mediaDir.
            val file = File(StandIns.mediaDir, exchange.requestURI.path.removePrefix("/"))
            if (failing) {
                // The failing check comes first, so even gated requests get the 500 while failing
                // is set.
                MediaFolder.send(exchange, 500, "text/plain", "")
            } else if (gated && range.startsWith("bytes=0-") && range != "bytes=0-0") {
                val bytes = file.readBytes()
                // The headers promise the whole file, but only half is written. For a 1000-byte
                // file, Content-Range reads "bytes 0-999/1000" and 206 declares 1000 bytes, yet
                // only bytes 0 to 499 are sent.
                exchange.responseHeaders.set("Content-Range", "bytes 0-${bytes.size - 1}/${bytes.size}")
                exchange.sendResponseHeaders(206, bytes.size.toLong())
                exchange.responseBody.write(bytes, 0, bytes.size / 2)
                // The flush gets the first half to the client before the handler blocks, so
                // downloaded bytes and progress can be seen while the connection is held.
                exchange.responseBody.flush()
                // The 20-second limit keeps a test that never opens the gate from blocking a
                // server thread forever.
                gate.await(20, TimeUnit.SECONDS)
            } else {
                MediaFolder.serveFile(exchange, file)
            }
            // In the gated case this closes the exchange after fewer bytes than declared, so the
            // client sees a cut-off stream.
            exchange.close()
        }

        fun stop() {
            gate.countDown()
            http.stop(0)
        }
    }

    /**
     * Sets both the legacy NetworkInfo type and the NetworkCapabilities transport, so any code
     * checking either one sees the same kind of network. The NetworkInfo is marked connected and
     * available.
     */
    private fun network(wifi: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        // The capabilities are attached to cm.activeNetwork, the network whose info was set just
        // above.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launch(): MainActivity {
        // setup() runs the activity through create, start and resume and makes it visible.
        // settle(300) then gives posted work time to run before the test touches views.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(300)
        return controller!!.get()
    }

    /** The quality sheet Home shows for a stand-in Facebook post's link. */
    private fun sheet(activity: MainActivity, post: String): QualitySheet {
        // The same path a user takes: type a StandIns.facebook post link into the URL field, then
        // press download.
        activity.findViewById<URLInputView>(R.id.urlEditText).setText(StandIns.facebook.pageUrl(post))
        activity.findViewById<View>(R.id.downloadButton).performClick()
        var sheet: QualitySheet? = null
        // Polls until the fragment tagged "BottomSheetDownload" has a view and its list has bound
        // position 0, so choose can click a row right away.
        assertTrue(settle {
            sheet = activity.supportFragmentManager.findFragmentByTag("BottomSheetDownload") as QualitySheet?
            sheet?.view != null && sheet!!.qualityList.findViewHolderForAdapterPosition(0) != null
        })
        return sheet!!
    }

    /** Taps a variant; the download it starts is the first of Home's list. */
    private fun choose(sheet: QualitySheet, position: Int): MediaInfo {
        // The MediaInfo is read before the click, so callers can compare it with the list head and
        // the stored record.
        val chosen = sheet.mediaInfos[position]
        sheet.qualityList.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle(300)
        return chosen
    }

    private fun served(name: String) = File(StandIns.mediaDir, name).readBytes()

    private fun fileOf(media: MediaInfo) = File(dm.getFilePath(media))

    /**
     * Waits up to 20 seconds for two things: the media reports itself downloaded, and its task has
     * left taskMap. That way the manager's bookkeeping is finished too, not just the file.
     */
    private fun downloaded(media: MediaInfo) = settle(20_000) { media.isDownloaded() && !dm.taskMap.containsKey(media.key) }

    /** The row of [media] in the list on screen (Home or History). */
    private fun row(activity: MainActivity, media: MediaInfo): View {
        // Only views that are shown are searched, so lists in hidden fragments are skipped. A
        // RecyclerView's children are taken as rows without looking inside them, and other groups
        // are searched recursively.
        fun rows(v: View): List<View> = if (!v.isShown) emptyList()
            else if (v is RecyclerView) (0 until v.childCount).map { v.getChildAt(it) }
            else if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else emptyList()
        var found: View? = null
        settle(5_000) {
            // A row is matched by its tvTitle text equal to media.title.
            found = rows(activity.window.decorView).firstOrNull { it.findViewById<TextView>(R.id.tvTitle)?.text == media.title }
            found != null
        }
        // settle's result is ignored here. If no row turns up within 5 seconds, the !! throws
        // instead.
        return found!!
    }

    private fun notification(media: MediaInfo, id: Int): Notification? =
        notifications.activeNotifications.firstOrNull { it.tag == media.key && it.id == id }?.notification

    /**
     * A random key keeps each test's media apart in taskMap, the database and the notification
     * tags.
     */
    private fun mediaOf(url: String) = MediaInfo(key = "k" + UUID.randomUUID(), type = "facebook", videoUrl = url, mimeType = "video/mp4")

    @Test
    fun chosenVariantDownloadsToFinishedRowFileAndNotification() {
        val activity = launch()
        // Marks the app as backgrounded so a notification is posted when the download finishes.
        // The pause test stays in the foreground and expects none.
        Noti5Manager.instance!!.onAppBackgrounded()
        val media = choose(sheet(activity, "clip"), 0)

        // The chosen variant becomes the head of the manager's list.
        assertEquals(media, dm.mediaListLiveData.value!!.first())
        // The title must be "facebook_", eight digits, "_", six digits, then ".mp4".
        assertTrue(media.title, media.title.matches(Regex("facebook_\\d{8}_\\d{6}\\.mp4")))
        assertTrue(downloaded(media))
        assertArrayEquals(served("clip.mp4"), fileOf(media).readBytes())
        // single() also checks that exactly one record was stored.
        val stored = dm.database.mediaInfoDao().getAll().get().single()
        assertEquals(DownloadState.COMPLETED.ordinal, stored.status)
        assertEquals(fileOf(media).length(), stored.fileSize)
        activity.findViewById<View>(R.id.historyButton).performClick()
        val size = row(activity, media).findViewById<TextView>(R.id.tvSize)
        // Once History is shown, the size text must end with a space and a date in the form
        // dddd/dd/dd.
        assertTrue(size.text.toString(), size.text.matches(Regex(".+ \\d{4}/\\d{2}/\\d{2}")))
        assertEquals(View.VISIBLE, row(activity, media).findViewById<View>(R.id.btnPlay).visibility)
        assertEquals(media.title, notification(media, 1)!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun failedDownloadRetriesFromRowAndNotification() {
        val activity = launch()
        Noti5Manager.instance!!.onAppBackgrounded()
        // Registered in the field so tearDown stops it. Every request gets 500 until failing is
        // cleared.
        val server = TestServer(failing = true).also { server = it }
        val media = mediaOf(server.url("clip.small.mp4"))
        dm.startDownload(media, false)
        // The status is polled on the MediaInfo itself, and the ordinal is compared because status
        // is stored as an Int.
        assertTrue(settle { media.status == DownloadState.FAILED.ordinal })
        assertEquals(View.VISIBLE, row(activity, media).findViewById<View>(R.id.tvError).visibility)
        assertNotNull(notification(media, 2))

        // Requests are counted first, so the retry below can be shown to reach the server again.
        val requests = server.ranges.size
        row(activity, media).findViewById<View>(R.id.btnRetry).performClick()
        // The server is still failing, so the retry must make at least one new request and end
        // FAILED again.
        assertTrue(settle { server.ranges.size > requests && dm.getDownloadTask(media)?.state == DownloadState.FAILED })

        server.failing = false
        // Turning off the completed-download preference means success must post no id 1
        // notification, which is checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_noti5_download_completed", false).commit()
        // Retries through the failure notification's only action, this time against a server that
        // answers normally.
        notification(media, 2)!!.actions.single().actionIntent.send()
        assertTrue(downloaded(media))
        // The failure notification is gone once the retried download succeeds.
        assertNull(notification(media, 2))
        assertNull(notification(media, 1))
        assertArrayEquals(served("clip.small.mp4"), fileOf(media).readBytes())
    }

    @Test
    fun pauseAndResumeFromRowContinueTheDownload() {
        val activity = launch()
        val server = TestServer(gated = true).also { server = it }
        val media = mediaOf(server.url("clip.mp4"))
        dm.startDownload(media, false)
        // The gated server has sent half and is holding the connection, so the task stays RUNNING
        // with some bytes received.
        assertTrue(settle { dm.getDownloadedBytes(media) > 0 && dm.getDownloadTask(media)?.state == DownloadState.RUNNING })
        settle(300)
        val progress = row(activity, media).findViewById<ProgressBar>(R.id.progressBar).progress
        // Half the file has arrived, so progress must be strictly between 0 and 100, not empty and
        // not complete.
        assertTrue("$progress", progress in 1..99)
        // While running, the size text shows received and total joined by " / ".
        assertTrue(row(activity, media).findViewById<TextView>(R.id.tvSize).text.contains(" / "))

        row(activity, media).findViewById<View>(R.id.btnPause).performClick()
        assertTrue(dm.isPaused(media))
        // Opening the gate ends the held connection. The download was paused, so it must not
        // finish from that.
        server.gate.countDown()
        settle(500)
        assertFalse(media.isDownloaded())
        // The same button resumes the download.
        row(activity, media).findViewById<View>(R.id.btnPause).performClick()
        assertTrue(downloaded(media))
        // A resume must ask for a range starting past byte 0. For example, after 500 of 1000 bytes
        // it might send "bytes=500-".
        assertTrue(server.ranges.toString(), server.ranges.any { Regex("bytes=[1-9]\\d*-.*").matches(it) })
        // Equal bytes show that the two parts were joined in the right order with nothing lost or
        // repeated.
        assertArrayEquals(served("clip.mp4"), fileOf(media).readBytes())
        // The app stayed in the foreground, so no notification.
        assertNull(notification(media, 1))
    }

    @Test
    fun cancelFromRowRemovesDownloadRowAndFile() {
        val activity = launch()
        val server = TestServer(gated = true).also { server = it }
        val media = mediaOf(server.url("clip.mp4"))
        dm.startDownload(media, false)
        // The gate is never opened, so the file exists but only partly, and the connection is
        // still held when the row is closed.
        assertTrue(settle { dm.getDownloadedBytes(media) > 0 })
        val file = fileOf(media)
        assertTrue(file.exists())

        row(activity, media).findViewById<View>(R.id.btnClose).performClick()
        // After close, nothing of the download is left: not in the manager, its task map, the live
        // list, the database, or on disk.
        assertTrue(settle { dm.findMediaInfo(media.key) == null })
        assertNull(dm.getDownloadTask(media))
        assertFalse(dm.mediaListLiveData.value!!.contains(media))
        assertTrue(dm.database.mediaInfoDao().getAll().get().isEmpty())
        assertFalse(file.exists())
    }

    @Test
    fun separateVideoAndAudioAreMergedIntoOneFile() {
        val activity = launch()
        // The first variant of the "dash" post has video and audio in separate streams.
        val media = choose(sheet(activity, "dash"), 0)
        assertTrue(media.hasSeparateStreams())
        var merging = false
        assertTrue(settle(20_000) {
            // MERGING may last only between two polls, so once it is seen the flag stays set.
            merging = merging || dm.getDownloadTask(media)?.state == DownloadState.MERGING
            media.isDownloaded()
        })
        assertTrue(merging)
        assertTrue(media.title.endsWith(".mkv"))
        val file = fileOf(media)
        // ffprobe must be on the PATH. It prints one codec_type line per stream, here expected as
        // video, then audio.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.path)
            .redirectErrorStream(true).start()
        assertEquals(listOf("video", "audio"), probe.inputStream.bufferedReader().readLines())
        assertEquals(file.length(), media.fileSize)
        // Duration is in milliseconds, so this accepts roughly three seconds.
        assertTrue(media.duration in 2_500L..3_500L)
        // The merge working folder under the external cache, or the app cache when there is none,
        // must be empty afterwards.
        assertTrue(File(app.externalCacheDir ?: app.cacheDir, "merge").listFiles()!!.isEmpty())

        // Links whose query holds a slash are merged the same way.
        val server = TestServer().also { server = it }
        // TestServer maps paths without the query, so both links are served from dash.mp4 and
        // dash.m4a.
        val signed = mediaOf(server.url("dash.mp4?sig=a/b")).apply { audioUrl = server.url("dash.m4a?sig=a/b") }
        dm.startDownload(signed, false)
        assertTrue(downloaded(signed))
    }

    @Test
    fun wifiOnlyOnMobileDataAsksThenDownloadsOrWaitsForWifi() {
        // Mobile data is set before launch so the app sees it from the start.
        network(wifi = false)
        val activity = launch()
        Noti5Manager.instance!!.onAppBackgrounded()
        val fm = activity.supportFragmentManager
        // Presses a button on the dialog tagged "DialogDownloadWithCellular", then lets the result
        // settle.
        fun answer(which: Int) {
            val dialog = fm.findFragmentByTag("DialogDownloadWithCellular") as DialogFragment
            (dialog.dialog as AlertDialog).getButton(which).performClick()
            settle(300)
        }

        val now = choose(sheet(activity, "clip"), 0)
        // Yes downloads right away over mobile data.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(downloaded(now))
        assertArrayEquals(served("clip.mp4"), fileOf(now).readBytes())

        val later = choose(sheet(activity, "clip"), 1)
        // No enqueues unique work named "download_" plus the media key instead of downloading.
        answer(DialogInterface.BUTTON_NEGATIVE)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_" + later.key).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val wm = WorkManagerImpl.getInstance(app)
        // The WorkSpec is read through WorkManager's Room database on a separate executor rather
        // than on the test's main thread.
        val spec = Executors.newSingleThreadExecutor().submit(Callable { wm.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!! }).get()
        // The deferred work waits for an unmetered network.
        assertEquals(NetworkType.UNMETERED, spec.constraints.requiredNetworkType)
        // Meanwhile the item shows as FAILED, but no failure notification is posted for it.
        assertTrue(settle { later.status == DownloadState.FAILED.ordinal })
        assertNull(notification(later, 2))

        network(wifi = true)
        // Builds WorkerParameters by hand with input "key" set to the media key, so DownloadWork
        // can run now instead of waiting for WorkManager's scheduler.
        val params = WorkerParameters(work.id, Data.Builder().putString("key", later.key).build(), emptyList(),
            WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), wm.workTaskExecutor,
            WorkerFactory.getDefaultWorkerFactory(), WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // doWork runs on the IO dispatcher while the test thread polls for completion.
        val result = GlobalScope.async(Dispatchers.IO) { DownloadWork(app, params).doWork() }
        assertTrue(downloaded(later))
        assertTrue(runBlocking { result.await() } is androidx.work.ListenableWorker.Result.Success)
        // Variant 1 of "clip" is the smaller file, clip.small.mp4.
        assertArrayEquals(served("clip.small.mp4"), fileOf(later).readBytes())
    }

    @Test
    fun pendingDownloadRestartsAfterRestart() {
        // Served by StandIns.facebook's server at its own port, so no TestServer is needed.
        val media = mediaOf("http://127.0.0.1:${StandIns.facebook.port()}/media/clip.small.mp4")
        // A stored record and a key in the "pending_download" set are what a download still in
        // progress leaves behind.
        dm.database.mediaInfoDao().insert(listOf(media)).get()
        app.getSharedPreferences("download_pref", Context.MODE_PRIVATE).edit()
            .putStringSet("pending_download", setOf(media.key)).commit()
        // A new DownloadManager built on the same database and preferences acts as a manager after
        // a process restart.
        app.downloadManager = DownloadManager(app, dm.database, app.appExecutors)

        launch()
        var restored: MediaInfo? = null
        assertTrue(settle(20_000) {
            // The restored MediaInfo is the manager's own instance, not media, so it is read again
            // on each poll.
            restored = dm.findMediaInfo(media.key)
            restored?.isDownloaded() == true
        })
        assertArrayEquals(served("clip.small.mp4"), fileOf(restored!!).readBytes())
    }
}
