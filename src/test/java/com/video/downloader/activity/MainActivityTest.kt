/*
 * Covers MainActivity's start-up and navigation: stored theme and night mode, the back stack and
 * exit prompt, links shared through ShareLandingActivity, remote config defaults, open and
 * download counters, and the on-demand ffmpeg module. launch builds and resumes the activity, then
 * settles for 300 ms so delayed work posted during start has run. StandIns.settle with a condition
 * polls until the condition holds or time runs out, and returns whether it held. Shared links
 * carry a nanoTime suffix, so each run uses a link no other test has used.
 */
package com.video.downloader.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.download.task.DownloadState
import app.model.MediaInfo
import app.settings.AppSettings
import app.ui.DownloadedHistoryFragment
import app.ui.HomeFragment
import app.ui.SettingsFragment
import app.util.CallbackAdapter
import app.util2.ResourceUtils
import com.all.social.video.downloader.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.video.downloader.VideoDownloaderApplication
import config.ConfigReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stats.AdConfig
import testsupport.StandIns
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The events FirebaseAnalytics has logged in this process. The ffmpeg test clears this list
     * first.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(context).loggedEvents

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { StandIns.settle(300) }

    /** Shares text the way Android does: SEND to ShareLandingActivity, which starts MainActivity. */
    private fun share(text: String?): Intent {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        // A null text leaves EXTRA_TEXT out entirely, which is the empty-share case.
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text)
        val landing = Robolectric.buildActivity(ShareLandingActivity::class.java, send).setup().get()
        // The landing screen finishes at once after handing the intent on.
        assertTrue(landing.isFinishing)
        return shadowOf(landing).nextStartedActivity
    }

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * The !! operators fail the test if the shown fragment has no view or no URL field.
     */
    private fun MainActivity.urlField() = shown()!!.requireView().findViewById<EditText>(R.id.etInputUrl)!!.text.toString()

    @Test
    fun launchAppliesStoredThemeAndDarkModeAndShowsHome() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("pref_theme_color", 3).putBoolean("pref_dark_mode", true).commit()
        val activity = launch().get()
        assertEquals(listOf("FragmentHome"), activity.fragmentStack)
        assertTrue(activity.shown() is HomeFragment)
        val primary = TypedValue().also { activity.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        // The stored 3 selects themePrimaryColors[3].
        assertEquals(ContextCompat.getColor(context, ResourceUtils.themePrimaryColors[3]), primary.data)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    @Config(qualifiers = "night")
    fun firstLaunchCopiesSystemNightModeAndUnknownThemeFallsBack() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // With the grid's 12 colours at indices 0 to 11, 12 is out of range, and the launch falls
        // back to index 0.
        prefs.edit().putInt("pref_theme_color", 12).commit()
        val activity = launch().get()
        // With no stored dark mode, the system night qualifier is copied into pref_dark_mode.
        assertTrue(prefs.getBoolean("pref_dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val primary = TypedValue().also { activity.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(ContextCompat.getColor(context, ResourceUtils.themePrimaryColors[0]), primary.data)
    }

    @Test
    fun backReturnsToHomeThenAsksOnceThenExits() {
        val activity = launch().get()
        // Screens change faster than Home's delayed clipboard read (200 ms): it must not break.
        for ((button, tag) in listOf(R.id.settingsButton to "FragmentSettings", R.id.historyButton to "FragmentDownloadedHistory")) {
            activity.findViewById<android.view.View>(button)!!.performClick()
            // idle runs the posted fragment transaction without moving the clock, so Home's
            // delayed clipboard read is still pending when the screen changes.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("FragmentHome", tag), activity.fragmentStack)
            assertTrue(activity.shown() is SettingsFragment || activity.shown() is DownloadedHistoryFragment)
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("FragmentHome"), activity.fragmentStack)
            assertTrue(activity.shown() is HomeFragment)
        }
        // Lets Home's pending delayed work run before the exit check.
        StandIns.settle(300)
        // A click on Home set backPressedOnce: the first back on Home only warns.
        activity.onBackPressed()
        assertEquals(context.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A second back after the warning finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharedLinkReachesHomeAndStartsTheCheck() {
        val link = StandIns.facebook.pageUrl("clip") + "?share=" + System.nanoTime()
        val controller = launch(share(link))
        val activity = controller.get()
        assertEquals(link, activity.urlField())
        assertTrue(StandIns.settle { AppSettings.check(link).status == 0 })
        // The results sheet, once closed, stays closed when the screen is made again (a rotation).
        val sheet = { controller.get().supportFragmentManager.findFragmentByTag("BottomSheetDownload") }
        assertTrue(StandIns.settle { sheet() != null })
        (sheet() as DialogFragment).dismiss()
        // recreate saves and restores state, as a rotation does.
        controller.recreate()
        StandIns.settle(1000)
        assertEquals(link, controller.get().urlField())
        // The link comes back in the field, but the dismissed sheet is not shown again.
        assertNull(sheet())
    }

    @Test
    fun linkSharedWhileRunningReopensHomeAndEmptyShareChecksNothing() {
        val controller = launch(share(null))
        val activity = controller.get()
        // An empty share still opens Home, with an empty validateUrl argument and an empty field.
        assertEquals("", activity.shown()!!.requireArguments().getString("validateUrl"))
        assertEquals("", activity.urlField())

        val link = StandIns.facebook.pageUrl("dash") + "?share=" + System.nanoTime()
        // Stops the activity and saves its state, then delivers the new share as a new intent and
        // brings the same activity back, as happens when an app that is already running receives a
        // share.
        controller.pause().stop().saveInstanceState(Bundle())
        controller.newIntent(share(link)).restart().resume()
        StandIns.settle(300)
        // The stack still holds only Home, so the new link reuses Home instead of pushing another
        // screen.
        assertEquals(listOf("FragmentHome"), activity.fragmentStack)
        assertEquals(link, activity.urlField())
        assertTrue(StandIns.settle { AppSettings.check(link).status == 0 })
    }

    @Test
    fun remoteConfigDefaultsAndFetchedValuesReachTheProviders() {
        // The nanoTime suffix means this SKU can only have come from this file.
        val sku = "sku_from_file_${System.nanoTime()}"
        val file = File.createTempFile("remote", ".json")
        file.writeText("""{"remove_ads_sku":"$sku"}""")
        // Points FILE_PROPERTY at the JSON file, so the fetch below returns remove_ads_sku from
        // it.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.path)
        try {
            // A minimum fetch interval of 0 means no cached values are accepted.
            Firebase.remoteConfig.fetch(0)
            val activity = launch().get()
            // Every provider's defaults are set: ads, billing and both parsers.
            for (key in listOf("ads_mediation_config", "verify_in_app_url", "fb_req_headers", "tw_req_headers")) {
                assertTrue(key, Firebase.remoteConfig.getString(key).isNotEmpty())
            }
            assertTrue(ConfigReader.fetched)
            // The billing manager takes its SKU from the fetched value.
            assertEquals(sku, activity.billingManager!!.removeAdsSku)
        } finally {
            // An empty fetch is activated, so the SKU does not reach later tests.
            file.writeText("{}")
            Firebase.remoteConfig.fetch(0)
            Firebase.remoteConfig.activate()
            System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
            file.delete()
        }
        // A failed fetch completes the init task too, with fetched false.
        val init = TaskCompletionSource<Any?>()
        @Suppress("UNCHECKED_CAST")
        (CallbackAdapter(Firebase.remoteConfig, init) as OnCompleteListener<Void>)
            .onComplete(Tasks.forException(IOException("offline")))
        // task.result throws unless the task is complete, so this also shows that onComplete set
        // the result synchronously.
        assertEquals(false, init.task.result)
        assertFalse(ConfigReader.fetched)
    }

    @Test
    fun countersCountFreshStartsAndCompletedDownloads() {
        val prefs = context.getSharedPreferences("app_analytics", 0)
        // Seeded with 4 opens and 1 download. One fresh launch makes it 5, and the recreation does
        // not count as a fresh start, so it stays 5.
        prefs.edit().putLong("app_open_count", 4).putLong("download_count", 1).commit()
        val controller = launch()
        assertEquals(5L, prefs.getLong("app_open_count", 0))
        controller.recreate()
        assertEquals(5L, prefs.getLong("app_open_count", 0))

        val dm = VideoDownloaderApplication.getInstance().downloadManager
        val info = MediaInfo(key = "count_${System.nanoTime()}.mp4", type = "facebook", title = "count.mp4")
        // A failed download leaves the count at 1. Only COMPLETED adds, giving 2, which
        // AdConfig.downloadCount matches.
        dm.handleStatusChange(info, DownloadState.FAILED, "err")
        assertEquals(1L, prefs.getLong("download_count", 0))
        dm.handleStatusChange(info, DownloadState.COMPLETED, null)
        assertEquals(2L, prefs.getLong("download_count", 0))
        assertEquals(2L, AdConfig.downloadCount)
    }

    @Test
    fun ffmpegModuleRequestReportsFailureAndInstall() {
        // Cleared first, so events from earlier launches in this process cannot satisfy the
        // checks.
        analytics.clear()
        launch()
        // No Play Store here: the install request fails and is logged.
        assertTrue(StandIns.settle { analytics.any { it.name == "split_download_failure" } })
        // Play reports the module installed: SplitProvider's listener takes it.
        val state = Bundle().apply {
            putInt("session_id", 1)
            putInt("status", 5)
            putInt("error_code", 0)
            putStringArrayList("module_names", arrayListOf("dynamic_ffmpeg"))
            putStringArrayList("languages", arrayListOf())
            putLong("bytes_downloaded", 1)
            putLong("total_bytes_to_download", 1)
        }
        // The broadcast is restricted to this package and carries the state bundle under
        // session_state.
        context.sendBroadcast(
            Intent("com.google.android.play.core.splitinstall.receiver.SplitInstallUpdateIntentService")
                .setPackage(context.packageName).putExtra("session_state", state)
        )
        // Waits up to 3 s for the success event.
        assertTrue(StandIns.settle(3000) { analytics.any { it.name == "split_download_success" } })
    }
}
