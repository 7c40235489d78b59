/*
 * Drives Home in MainActivity. Each test types or pastes a link, presses download and checks the
 * answer: a quality sheet, an error dialog, a toast, an invalid-link sheet or the login screen.
 * setUp points the twitter API host preference at StandIns before the activity starts, then keeps
 * the Home fragment found by tag. tearDown pauses the activity and clears cookies, because the
 * facebook c_user cookie that logIn sets decides the login answers. Helpers wait for sheets by tag
 * and for dialogs as the latest one, and they read quality rows only once every size is shown.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.dialog.DownloadDialogClickListener
import app.dialog.InvalidUrlSheet
import app.dialog.QualitySheet
import app.download.task.DownloadState
import app.model.MediaInfo
import app.session.LoginSession
import app.settings.AppSettings
import com.all.social.video.downloader.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.LoginActivity
import com.video.downloader.activity.MainActivity
import com.video.downloader.player.PlayerActivity
import gd.CheckResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import testsupport.StandIns

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    @Before
    fun setUp() {
        // Written with commit before the activity is built, so the app reads this host on its
        // first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("pref_twitter_api_host", StandIns.twitter.apiHost()).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        StandIns.settle(300)
        home = activity.supportFragmentManager.findFragmentByTag("FragmentHome") as HomeFragment
    }

    @After
    fun tearDown() {
        controller.pause()
        // Cookies outlive the activity, so a session set by logIn is removed here.
        CookieManager.getInstance().removeAllCookies(null)
    }

    private fun clip(text: String) = app.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("link", text))

    private fun submit(link: String) {
        home.binding.urlEditText.setText(link)
        home.binding.downloadButton.performClick()
        // Runs what the click posted to the main looper; later steps wait longer where the answer
        // is asynchronous.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        StandIns.settle(100)
    }

    private fun shown(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)

    private fun sheet(): QualitySheet {
        assertTrue(StandIns.settle { shown("BottomSheetDownload") != null })
        return shown("BottomSheetDownload") as QualitySheet
    }

    private fun dialog(): Dialog {
        StandIns.settle(300)
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    private fun logIn() = CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=100")

    private fun clickDownloadPhases() = FirebaseAnalytics.getInstance(app).loggedEvents
        .filter { it.name == "click_download_button" }.map { it.params!!.getString("phase") }

    /** Each row: quality label (or audio label), resolution, size, once every size has arrived. */
    private fun rows(sheet: QualitySheet): List<String> {
        val list = sheet.qualityList
        // Sizes arrive one row at a time, so rows are read only after each row's size view is
        // shown. Hidden views are then skipped, so a row reads as quality, resolution and size, or
        // as the audio label and size.
        assertTrue(StandIns.settle { (0 until list.childCount).all { list.getChildAt(it).findViewById<View>(R.id.tvSize).isShown } })
        return (0 until list.childCount).map { i ->
            listOf(R.id.tvQuality, R.id.tvResolution, R.id.tvQualityAudio, R.id.tvSize)
                .map { list.getChildAt(i).findViewById<TextView>(it) }.filter { it.isShown }.joinToString(" ") { it.text }
        }
    }

    @Test
    fun checkOpensQualitySheetWithEveryVariant() {
        submit(StandIns.facebook.pageUrl("clip"))
        // The check may finish fast enough to go straight to the sheet, so either screen is
        // accepted.
        assertTrue(shown("CheckURLProgress") != null || shown("BottomSheetDownload") != null)
        var sheet = sheet()
        // Sizes in whole thousands of bytes, as the rows show them.
        val kb = listOf("clip.mp4", "clip.small.mp4").map { File(StandIns.mediaDir, it).length() / 1000 }
        assertEquals(listOf("HD n/a ${kb[0]} KB", "SD n/a ${kb[1]} KB"), rows(sheet))
        // Once the sheet is up, the progress screen is gone.
        assertNull(shown("CheckURLProgress"))
        sheet.dismiss()

        submit(StandIns.twitter.statusUrl("clip"))
        sheet = sheet()
        assertEquals(sheet.mediaInfos.size, rows(sheet).size)
        // Fresh results are not downloaded and carry status -1.
        assertTrue(sheet.mediaInfos.all { it.type == "twitter" && it.status == -1 })
    }

    @Test
    fun errorAnswers() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // With no active network, the check must stop before any fetch and show the no-internet
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null)
        submit(StandIns.facebook.pageUrl("clip"))
        assertEquals(app.getString(R.string.no_internet_title), dialog().title())
        dialog().dismiss()
        // Restores the saved network for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(network)

        // No media: logged out it asks to log in, logged in it says none was found.
        submit(StandIns.twitter.statusUrl("1"))
        assertTrue(StandIns.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(app.getString(R.string.login_fb_required_title), dialog().title())
        dialog().dismiss()
        logIn()
        // No toast exists yet, so the toast awaited next must come from this submit.
        assertNull(ShadowToast.getLatestToast())
        submit(StandIns.twitter.statusUrl("2"))
        assertTrue(StandIns.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_media_found) })
        assertNull(shown("BottomSheetDownload"))

        // An empty link is refused at once: no progress screen, the analytics phase
        // error_empty_link and the invalid-link sheet.
        submit("")
        StandIns.settle(300)
        assertNull(shown("CheckURLProgress"))
        assertEquals("error_empty_link", clickDownloadPhases().last())
        (shown("InvalidUrlBottomSheet") as InvalidUrlSheet).dismiss()

        // A link from an unsupported site gives error_wrong_link; the how-to button then closes
        // the sheet and opens the tutorial.
        submit("https://example.com/video/1")
        StandIns.settle(300)
        assertEquals("error_wrong_link", clickDownloadPhases().last())
        val invalid = shown("InvalidUrlBottomSheet") as InvalidUrlSheet
        invalid.requireView().findViewById<View>(R.id.btnHowTo).performClick()
        StandIns.settle(300)
        assertNull(shown("InvalidUrlBottomSheet"))
        assertEquals("FragmentTutorial", activity.fragmentStack.last())
    }

    @Test
    fun loginRequiredLeadsToLoginScreen() {
        submit(StandIns.facebook.pageUrl("login"))
        assertTrue(StandIns.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = dialog() as AlertDialog
        assertEquals(app.getString(R.string.login_fb_required_title), dialog.title())
        // The positive button opens LoginActivity for a result, and unlike the login button this
        // path asks the screen to close itself once logged in.
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals("login", intent.getStringExtra("which_type"))
        assertEquals(app.getString(R.string.facebook_login_url), intent.getStringExtra("load_url"))
        assertTrue(intent.getBooleanExtra("dismiss_when_logged_in", false))
    }

    @Test
    fun storedResultIsAnsweredWithoutFetchAndShowsDownloadedItems() {
        // nanoTime makes the link, and with it every key, new on each run; port 1 on localhost
        // serves nothing, so any answer must come from the stored result.
        val link = "http://127.0.0.1:1/facebook.com/stored/videos/${System.nanoTime()}/"
        val done = MediaInfo(key = "done$link", type = "facebook", videoUrl = "${link}hd.mp4", quality = "HD")
        val fresh = MediaInfo(key = "fresh$link", type = "facebook", videoUrl = "${link}sd.mp4", quality = "SD")
        // Only done has a COMPLETED row, so only done counts as downloaded in the sheet.
        VideoDownloaderApplication.getInstance().mediaDao()
            .insert(listOf(done.copy(status = DownloadState.COMPLETED.ordinal))).get()
        // Storing the result is enough to open the sheet, with no submit at all.
        AppSettings.put(link, CheckResult(url = link, status = 0, items = listOf(done, fresh)))
        var sheet = sheet()
        assertEquals(listOf(true, false), sheet.mediaInfos.map { it.isDownloaded() })
        // The item with no row keeps status -1.
        assertEquals(-1, sheet.mediaInfos[1].status)
        sheet.dismiss()
        StandIns.settle(100)

        // Nothing serves this link: only the stored result can open the sheet again.
        submit(link)
        StandIns.settle(300)
        assertNull(shown("CheckURLProgress"))
        sheet = sheet()
        assertEquals(listOf(done.key, fresh.key), sheet.mediaInfos.map { it.key })

        // Playing the downloaded item closes the sheet; a second tap arriving after that does nothing.
        val played = sheet.qualityList.getChildAt(0)
        played.performClick()
        StandIns.settle(100)
        assertNull(shown("BottomSheetDownload"))
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        played.performClick()
        StandIns.settle(100)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pasteAutoPasteAndClear() {
        clip("not a link")
        home.binding.pasteButton.performClick()
        // Paste takes the clipboard text as it is, whether or not it is a link.
        assertEquals("not a link", home.binding.urlEditText.text)
        // The clear and paste buttons live inside the URL field's own view.
        home.binding.urlEditText.findViewById<View>(R.id.btnClearInput).performClick()
        assertEquals("", home.binding.urlEditText.text)
        home.binding.urlEditText.findViewById<View>(R.id.btnPaste).performClick()
        assertEquals("not a link", home.binding.urlEditText.text)

        // Back on the screen, only a valid link replaces the field.
        home.binding.urlEditText.setText("typed")
        // Resuming with a non-link clip leaves the typed text alone.
        controller.pause().resume()
        StandIns.settle(300)
        assertEquals("typed", home.binding.urlEditText.text)
        val link = StandIns.facebook.pageUrl("clip")
        clip(link)
        controller.pause().resume()
        StandIns.settle(300)
        assertEquals(link, home.binding.urlEditText.text)
    }

    @Test
    fun grantedStoragePermissionSubmitsTheClipboardLink() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val link = StandIns.facebook.pageUrl("dash")
        clip(link)
        // A plain dialog, already shown, serves as the rationale; the listener must dismiss it.
        val rationale = AlertDialog.Builder(activity).create().apply { show() }
        // With the permission granted, the positive answer pastes the clipboard link and submits
        // it.
        DownloadDialogClickListener(home).onClick(rationale, DialogInterface.BUTTON_POSITIVE)
        assertFalse(rationale.isShowing)
        val rows = rows(sheet())
        assertEquals(link, home.binding.urlEditText.text)
        // The dash page yields at least two rows, one of them audio; if not, the message prints
        // all rows.
        assertTrue(rows.toString(), rows.size >= 2 && rows.any { it.startsWith(app.getString(R.string.quality_audio)) })
    }

    @Test
    fun loginButtonOpensLoginOrLogoutAndItsIconFollowsTheSession() {
        home.binding.loginButton.performClick()
        var dialog = dialog() as AlertDialog
        assertEquals(app.getString(R.string.login_fb_desc_title), dialog.title())
        // Cancel logs login_facebook_popup_cancel as the last event.
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("login_facebook_popup_cancel", FirebaseAnalytics.getInstance(app).loggedEvents.last().name)

        home.binding.loginButton.performClick()
        (dialog() as AlertDialog).click(DialogInterface.BUTTON_POSITIVE)
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("login", login.getStringExtra("which_type"))
        assertEquals(app.getString(R.string.facebook_login_url), login.getStringExtra("load_url"))
        // Opened from the button, the login screen stays open after login.
        assertFalse(login.getBooleanExtra("dismiss_when_logged_in", false))

        logIn()
        // The cookie is set before the result arrives, so Home reads the session as logged in and
        // switches both icons.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null)
        StandIns.settle(100)
        assertEquals(R.drawable.ic_old_authorization, shadowOf(home.binding.loginButton.icon).createdFromResId)
        assertEquals(R.drawable.ic_fb_status_login, shadowOf(home.binding.fbLoginStatus.drawable).createdFromResId)

        home.binding.loginButton.performClick()
        dialog = dialog() as AlertDialog
        assertEquals(app.getString(R.string.logout_fb_desc_title), dialog.title())
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        val logout = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("logout", logout.getStringExtra("which_type"))

        // Cookies are cleared first, so the logout result leaves Home with no session and restores
        // the add-person icon.
        CookieManager.getInstance().removeAllCookies(null)
        shadowOf(activity).receiveResult(logout, Activity.RESULT_OK, null)
        StandIns.settle(100)
        assertEquals(R.drawable.ic_outline_person_add, shadowOf(home.binding.loginButton.icon).createdFromResId)
    }
}
