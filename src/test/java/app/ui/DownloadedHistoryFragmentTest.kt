/*
 * Drives the downloaded-history screen end to end. Each test stores finished downloads, starts
 * MainActivity and opens history from Home, then works the rows, popups, sheets and dialogs and
 * checks the files on disk, the database rows and the adapter. openHistory must run first in every
 * test, since it fills the database, runs the manager's load and sets controller, which activity
 * and every lookup helper read. The helpers read the screen two ways: rowKeys follows the
 * adapter's computed items, while rows, row and titles see only the views the RecyclerView has
 * attached. The MediaScanner shadow gives each scanned path a content URI built from the path's
 * hash, and the share test rebuilds that URI to compare.
 */
package app.ui

import ads.max.AdHolder
import ads.max.MaxAdsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.MediaFileOperationSheet
import app.dialog.MediaInfoDetailSheet
import app.download.task.DownloadState
import app.model.MediaInfo
import app.util.DelayedInterstitialLoadTask
import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import com.video.downloader.ads.AdsManager
import com.video.downloader.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testsupport.StandIns
import java.io.File

/**
 * The history screen as Home's history button opens it, over finished downloads stored the way
 * the app stores them (rows through the DAO, files on disk, then the manager's load).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadedHistoryFragmentTest.MediaScanner::class])
class DownloadedHistoryFragmentTest {
    /** Stands for the platform's media scanner: a scanned file gets a media store content URI. */
    @Implements(MediaScannerConnection::class)
    class MediaScanner {
        companion object {
            @JvmStatic
            @Implementation
            fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
                // Calls back at once for every path, and the URI ends in the path string's
                // hashCode, so the same path always maps to the same URI and a test can rebuild it
                // from the path alone.
                paths.forEach { callback?.onScanCompleted(it, Uri.parse("content://media/external/video/media/${it.hashCode()}")) }
            }
        }
    }

    private val app get() = VideoDownloaderApplication.getInstance()
    private val dm get() = app.downloadManager
    /**
     * Set only by openHistory; reading activity or any helper before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        (AdsManager.manager as MaxAdsManager).adsLiveData.value = HashMap()
        BillingClient.setTestPurchase(null)
    }

    /** A finished download: its file (a copy of a stand-in clip) and row. */
    private fun download(key: String, type: String, id: String, time: Long): MediaInfo {
        // The file name is the type, an underscore and the timestamp, e.g.
        // facebook_1700000000000.mp4, which keeps the three names apart and gives the rename test
        // a real clash to use.
        val title = "${type}_$time.mp4"
        val file = File(dm.fullDownloadDir, title)
        // Overwrites any file of the same name already in the download folder.
        File(StandIns.mediaDir, "clip.mp4").copyTo(file, true)
        return MediaInfo(key = key, type = type, videoUrl = "http://127.0.0.1/$key", mimeType = "video/mp4",
            duration = 2000, fileSize = file.length(), status = DownloadState.COMPLETED.ordinal, id = id,
            title = title, uri = Uri.fromFile(file).toString(), timestamp = time)
    }

    /** [item] saved as the app saves a download here: its file in the MediaStore, its row with the content uri. */
    private fun inMediaStore(item: MediaInfo) = item.apply {
        val file = File(Uri.parse(uri).path!!)
        val bytes = file.readBytes().also { file.delete() }
        uri = dm.createMediaUri(this).toString()
        app.contentResolver.openOutputStream(Uri.parse(uri), "w")!!.use { it.write(bytes) }
    }

    /**
     * The timestamps put b newest, then c, then a, so newest first the order is b.mp4, c.mp4,
     * a.mp4; a and b carry post ids and c has none.
     */
    private fun threeDownloads() = listOf(
        download("a.mp4", "facebook", "1000000002607734016", 1_700_000_000_000),
        download("b.mp4", "twitter", "1500000000000000001", 1_700_000_300_000),
        download("c.mp4", "facebook", "", 1_700_000_100_000),
    )

    private fun openHistory(items: List<MediaInfo>): DownloadedHistoryFragment {
        // The manager's own first load (of the empty database) is over before the rows go in.
        assertTrue(StandIns.settle { dm.initTask.task.isComplete })
        val dao = dm.database.mediaInfoDao()
        // Waits on the insert's future so the rows exist before the load reads them.
        dao.insert(items).get()
        // Runs the manager's load directly over every row now in the database, before MainActivity
        // is built.
        DelayedInterstitialLoadTask(dao.getAll(), dm).run()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIns.settle(300)
        activity.findViewById<View>(R.id.historyButton).performClick()
        // Only finished items get a row, but an empty history still shows one row (the guide),
        // hence the floor of 1. For example, three finished items plus one running item gives 3.
        val shown = items.count { it.isDownloaded() }.coerceAtLeast(1)
        // Waits for the adapter count first and then for the attached row views, which can lag
        // behind it until layout has run; the assertion message reports both counts if they never
        // match.
        assertTrue(StandIns.settle { history() != null && history()!!.adapter.itemCount == shown })
        assertTrue("rows ${rows().size} of ${history()!!.adapter.itemCount}", StandIns.settle { rows().size == shown })
        return history()!!
    }

    private fun history() = activity.supportFragmentManager.findFragmentByTag("FragmentDownloadedHistory") as DownloadedHistoryFragment?
    private fun list() = activity.findViewById<RecyclerView>(R.id.rvList)
    /**
     * Lists only the children the RecyclerView has attached, so items that have not been laid out
     * are left out.
     */
    private fun rows(): List<View> = list().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun row(title: String) = rows().first { it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() == title }
    private fun titles() = rows().mapNotNull { it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() }
    /**
     * Keys in the adapter's order, whichever views happen to be attached.
     */
    private fun rowKeys() = history()!!.adapter.computedItems.map { it.key }
    /**
     * Sorted, so the result can be compared with a fixed list whatever order the DAO returns.
     */
    private fun dbKeys() = dm.database.mediaInfoDao().getAll().get().map { it.key }.sorted()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Unchecked cast; returns null when no fragment has that tag.
     */
    private fun <T : DialogFragment> sheet(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as T?

    private fun click(view: View) {
        view.performClick()
        // Gives the work the click posted 200 ms to run before the next step.
        StandIns.settle(200)
    }

    @Test
    fun opensWithFinishedDownloadsNewestFirstAndAdSlot() {
        val items = threeDownloads()
        items[2].duration = 86_700_000 // one day and five minutes
        // Newest of all, but RUNNING, so it must get no row; openHistory counts only isDownloaded
        // items.
        val running = MediaInfo(key = "d.mp4", type = "twitter", status = DownloadState.RUNNING.ordinal, title = "twitter_d.mp4", timestamp = 1_700_000_900_000)
        val history = openHistory(items + running)
        assertTrue(list().adapter === history.adapter)
        // Newest first by timestamp: b, then c, then a.
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), rowKeys())
        assertEquals(listOf(items[1].title, items[2].title, items[0].title), titles())
        // 2000 ms shows as 00:02. 86,700,000 ms is 86,700 s, which is one day, zero hours, five
        // minutes and zero seconds, shown as 01:00:05:00.
        assertEquals(listOf("00:02", "01:00:05:00"), listOf(items[1], items[2]).map { row(it.title).findViewById<TextView>(R.id.tvDuration).text.toString() })
        // An ad loaded into the history slot (1) goes in after the second row.
        (AdsManager.manager as MaxAdsManager).adsLiveData.value = hashMapOf(1 to AdHolder(TextView(activity).apply { text = "Ad" }))
        StandIns.settle(200)
        // Three rows plus the ad, and position 2 now holds the ad's view type, 6.
        assertEquals(4, history.adapter.itemCount)
        assertEquals(6, history.adapter.getItemViewType(2))
    }

    @Test
    fun emptyHistoryShowsGuideThatOpensTutorialAndBackReturnsHome() {
        openHistory(emptyList())
        // With no downloads, the single row is the guide row.
        val guide = rows().single().findViewById<TextView>(R.id.tvGuide)
        click(guide)
        assertEquals("FragmentTutorial", activity.fragmentStack.last())
        activity.onBackPressed()
        StandIns.settle(200)
        assertEquals("FragmentDownloadedHistory", activity.fragmentStack.last())
        // The header's guide button leads to the same tutorial.
        click(activity.findViewById(R.id.btnGuide))
        assertEquals("FragmentTutorial", activity.fragmentStack.last())
        activity.onBackPressed()
        StandIns.settle(200)
        // Back from history leaves Home alone on the fragment stack.
        click(activity.findViewById(R.id.ivBack))
        assertEquals(listOf("FragmentHome"), activity.fragmentStack)
    }

    @Test
    fun layoutModeChosenFromPopupIsSavedAndRestored() {
        openHistory(threeDownloads())
        click(activity.findViewById(R.id.ivMore))
        var popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The plain grid uses three columns.
        click(popup.contentView.findViewById(R.id.tvLayoutGrid))
        assertEquals(3, (list().layoutManager as GridLayoutManager).spanCount)
        click(activity.findViewById(R.id.ivMore))
        popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // When the popup is reopened, it marks the mode that was chosen.
        assertTrue(popup.contentView.findViewById<android.widget.CheckedTextView>(R.id.tvLayoutGrid).isChecked)
        click(popup.contentView.findViewById(R.id.tvLayoutGridDetails))
        assertEquals(2, (list().layoutManager as GridLayoutManager).spanCount)
        // The grid with details has two columns, and every one of the three rows shows its
        // download time.
        assertEquals(3, rows().count { it.findViewById<View>(R.id.tvDownloadTime) != null })
        // Back to Home and in again: the grid with details is restored.
        click(activity.findViewById(R.id.ivBack))
        StandIns.settle(300) // Home re-reads the clipboard 200 ms after it resumes
        click(activity.findViewById(R.id.historyButton))
        // viewMode 2 is the grid with details, read back when the fragment opens again.
        assertEquals(2, history()!!.adapter.viewMode)
        assertEquals(2, (list().layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun playOpensPlayerWithTheFile() {
        val items = threeDownloads()
        openHistory(items)
        click(row(items[1].title).findViewById(R.id.btnPlay))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // The player gets the item's stored uri string under the path extra.
        assertEquals(items[1].uri, started.getStringExtra("path"))
    }

    @Test
    fun shareSendsContentUriOfTheFile() {
        val items = threeDownloads()
        openHistory(items)
        click(row(items[0].title).findViewById(R.id.btnShare))
        lateinit var chooser: Intent
        // The chooser may start after a delay, so the check repeats until an intent has started
        // and keeps that intent.
        assertTrue(StandIns.settle { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { chooser = it } != null })
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        val path = Uri.parse(items[0].uri).path!!
        assertEquals(Uri.parse("content://media/external/video/media/${path.hashCode()}"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun detailsShowTheFileAndSurviveRecreation() {
        val items = threeDownloads()
        // Registers 125000 ms as this uri's duration; the sheet reads it and shows 125 s as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(items[1].uri)), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")
        openHistory(items)
        click(row(items[1].title).findViewById(R.id.btnInfo))
        var detail = sheet<MediaInfoDetailSheet>("DialogMediaInfoDetail")!!
        assertTrue(detail.binding.durationView.text.toString(), StandIns.settle { detail.binding.durationView.text.toString() == "02:05" })
        val binding = detail.binding
        assertEquals(items[1].title, binding.titleView.text.toString())
        assertEquals(Uri.parse(items[1].uri).path, binding.pathView.text.toString())
        assertTrue(binding.sizeView.text.isNotEmpty())
        // Formats with the adapter's own dateFormat, so the expected text matches whatever pattern
        // that format holds.
        assertEquals(DownloadMediaInfoTaskAdapter.dateFormat.format(java.util.Date(items[1].timestamp)), binding.dateView.text.toString())
        // After recreate, the sheet is looked up again by tag instead of reusing the reference
        // taken before.
        controller.recreate()
        StandIns.settle(300)
        detail = sheet<MediaInfoDetailSheet>("DialogMediaInfoDetail")!!
        assertTrue(StandIns.settle { detail.binding.titleView.text.toString() == items[1].title })
    }

    @Test
    fun renameFromDetailsRenamesFileRowAndSheet() {
        val items = threeDownloads()
        // Only items[0] goes through the MediaStore; the rename must keep its content uri while
        // its title and file change.
        val contentUri = inMediaStore(items[0]).uri
        val file = File(dm.getFilePath(items[0]))
        assertTrue(contentUri.startsWith("content://media/") && file.exists())
        openHistory(items)
        click(row(items[0].title).findViewById(R.id.btnInfo))
        val detail = sheet<MediaInfoDetailSheet>("DialogMediaInfoDetail")!!
        click(detail.binding.actionButton)
        val dialog = latestDialog()
        val name = dialog.findViewById<EditText>(R.id.editName)!!
        val ok = dialog.findViewById<View>(R.id.tvOK)!!
        // The dialog splits the name from the extension: .mp4 sits in its own field, the old base
        // name is the hint, and OK stays disabled until a name is typed.
        assertEquals(".mp4", dialog.findViewById<EditText>(R.id.editExtension)!!.text.toString())
        assertEquals(items[0].title.substringBefore('.'), name.hint.toString())
        assertFalse(ok.isEnabled)
        // An invalid name is answered with the error text and renames nothing.
        name.setText("bad/name")
        click(ok)
        val error = dialog.findViewById<TextView>(R.id.tvError)!!
        assertEquals(activity.getString(R.string.rename_error_invalid_name), error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(dialog.isShowing)
        // The invalid name leaves the dialog open and the file untouched.
        assertTrue(file.exists())
        // A name another download has in the folder is refused by the MediaStore: the app's error.
        name.setText(items[1].title.substringBefore('.'))
        click(ok)
        assertTrue(StandIns.settle { error.text.toString() == "FILE_RENAME_FAILED" })
        // Neither file has moved, and the dialog is still up for another try.
        assertTrue(dialog.isShowing && file.exists() && File(Uri.parse(items[1].uri).path!!).exists())
        name.setText("holiday clip")
        click(ok)
        assertTrue(StandIns.settle { !dialog.isShowing })
        val renamed = File(dm.fullDownloadDir, "holiday clip.mp4")
        assertTrue(renamed.exists())
        assertFalse(file.exists())
        // The open detail sheet follows the rename without being reopened.
        assertEquals("holiday clip.mp4", detail.binding.titleView.text.toString())
        assertEquals(renamed.path, detail.binding.pathView.text.toString())
        val row = dm.database.mediaInfoDao().getAll().get().first { it.key == "a.mp4" }
        // The row gets the new title but keeps its content uri.
        assertEquals(listOf("holiday clip.mp4", contentUri), listOf(row.title, row.uri))
        // The list row shows the new title once the update reaches the adapter.
        assertTrue(StandIns.settle { "holiday clip.mp4" in titles() })
    }

    @Test
    fun deleteOneAfterConfirmAndCancelKeepsIt() {
        val items = threeDownloads()
        openHistory(items)
        val file = File(Uri.parse(items[2].uri).path!!)
        click(row(items[2].title).findViewById(R.id.btnDelete))
        // Cancel keeps the file and all three rows.
        click(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(file.exists())
        assertEquals(3, rowKeys().size)
        // From the more-actions sheet (long press) this time, confirmed.
        row(items[2].title).findViewById<View>(R.id.ivThumbnail).performLongClick()
        StandIns.settle(200)
        click(sheet<MediaFileOperationSheet>("DialogMoreActionMediaInfo")!!.binding.deleteButton)
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // c.mp4 drops out and the rows stay newest first; the database check is sorted.
        assertTrue(StandIns.settle { !file.exists() && rowKeys() == listOf("b.mp4", "a.mp4") })
        assertEquals(listOf("a.mp4", "b.mp4"), dbKeys())
        assertEquals(2, titles().size)
    }

    @Test
    fun deleteAllRemovesFinishedDownloadsAndKeepsRunningOnes() {
        val items = threeDownloads()
        // This row has no timestamp and is RUNNING, so it must survive delete-all in the database.
        val running = MediaInfo(key = "d.mp4", type = "twitter", status = DownloadState.RUNNING.ordinal, title = "twitter_d.mp4")
        openHistory(items + running)
        click(activity.findViewById(R.id.ivMore))
        click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(R.id.tvDeleteAll))
        val confirm = latestDialog()
        assertEquals(activity.getString(R.string.confirm_delete_all_files_message), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE))
        // Every finished file is gone from disk.
        assertTrue(StandIns.settle { items.none { File(Uri.parse(it.uri).path!!).exists() } })
        assertEquals(listOf("d.mp4"), dbKeys())
        // With nothing finished, the list falls back to the single guide row.
        assertTrue(StandIns.settle { rows().single().findViewById<View>(R.id.tvGuide) != null })
    }

    @Test
    fun openPostFallsBackToBrowserWithoutTheApp() {
        val items = threeDownloads()
        openHistory(items)
        val appShadow = shadowOf(RuntimeEnvironment.getApplication())
        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent, so only activities registered here count as installed.
        appShadow.checkActivities(true)
        val browser = ComponentName("org.browser", "org.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // A browser for https VIEW intents is the only handler, so each post link must be a plain
        // https URL.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // A facebook id becomes a watch link and a twitter id a status link, and both open in the
        // browser.
        val expected = mapOf(items[0] to "https://www.facebook.com/watch?v=1000000002607734016",
            items[1] to "https://twitter.com/user/status/1500000000000000001")
        for ((item, url) in expected) {
            row(item.title).findViewById<View>(R.id.ivThumbnail).performLongClick()
            StandIns.settle(200)
            val social = sheet<MediaFileOperationSheet>("DialogMoreActionMediaInfo")!!.binding.openSocialButton
            assertEquals(View.VISIBLE, social.visibility)
            click(social)
            val started = appShadow.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // Without a post id there is no post to open.
        row(items[2].title).findViewById<View>(R.id.ivThumbnail).performLongClick()
        StandIns.settle(200)
        assertEquals(View.GONE, sheet<MediaFileOperationSheet>("DialogMoreActionMediaInfo")!!.binding.openSocialButton.visibility)
    }

    @Test
    fun removeAdsStartsPurchaseAndHidesTheButton() {
        openHistory(emptyList())
        val removeAds = activity.findViewById<View>(R.id.btnRemoveAds)
        assertEquals(View.VISIBLE, removeAds.visibility)
        // The purchase is set before the click so that buying completes with the remove-ads SKU;
        // tearDown clears it.
        BillingClient.setTestPurchase(activity.billingManager!!.removeAdsSku)
        click(removeAds)
        // The button hides once the purchase has gone through.
        assertTrue(StandIns.settle { removeAds.visibility == View.GONE })
    }
}
