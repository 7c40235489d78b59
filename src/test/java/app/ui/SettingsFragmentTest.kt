/*
 * Drives the settings screen end to end under Robolectric. Each test builds MainActivity, taps
 * Home's settings button, and then works on the shown SettingsFragment through its adapter items
 * and the rows bound in its RecyclerView. Every click is followed by idling the paused main looper
 * for 500 ms, so posted fragment transactions, recreation and adapter updates land before the
 * assertions run. Rows are found by their visible title rather than by position, and preferences
 * are read back from the file the app writes. The billing test purchase is cleared around every
 * test, so one test's purchase cannot hide rows in another.
 */
package app.ui

import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PreferencesUtil
import app.model.MediaInfo
import app.videolist.SettingsClickListener
import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
import org.robolectric.annotation.Config
import testsupport.StandIns.settle
import java.time.Duration

/** Settings as MainActivity shows it from Home's settings button: one test per row kind. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class SettingsFragmentTest {
    /**
     * Reassigned by openSettings and by the relaunch in the theme test. Because activity is a
     * getter, it reads the controller anew on each use, which the dark mode test needs in order to
     * see the recreated activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through PreferencesUtil so the tests check the same file the app stores keys such as
     * pref_theme_color in.
     */
    private val prefs get() = PreferencesUtil.getPreferences(app)
    private fun str(id: Int) = app.getString(id)

    /**
     * Runs both before and after each test, so a purchase set by the remove-ads test never reaches
     * the next one.
     */
    @Before
    @After
    fun noPurchase() = BillingClient.setTestPurchase(null)

    /**
     * Advances the paused looper's clock by ms and runs every task that falls due in that time.
     * The 500 ms default covers fragment transitions and short posted delays.
     */
    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The fragment now in the activity's container, or null before anything is added.
     */
    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * Builds and resumes a fresh MainActivity, lets Home settle, then opens settings the way a
     * user does. The cast fails the test if the tap shows anything other than SettingsFragment.
     */
    private fun openSettings(): SettingsFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        click(activity.findViewById(R.id.settingsButton))
        return shown() as SettingsFragment
    }

    /** The shown row whose title is [title]. */
    private fun row(title: String): View {
        // Only attached children are searched, so a row scrolled off screen is not found and first
        // throws NoSuchElementException.
        val list = (shown() as SettingsFragment).binding.recyclerView
        // A row matches if either its title or its titleBig view is shown with exactly this text.
        // The isShown check skips whichever of the pair the row hides.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { v ->
            listOf(R.id.title, R.id.titleBig).any { v.findViewById<TextView>(it)?.run { isShown && text == title } == true }
        }
    }

    /**
     * The row's checkbox switch. Its visibility is what tells switch rows apart from headers and
     * click-only rows.
     */
    private fun switchOf(title: String): SwitchCompat = row(title).findViewById(R.id.checkbox)

    /**
     * Resolves colorPrimary from the activity's current theme, so it reflects the theme colour the
     * activity was created with.
     */
    private fun colorPrimary(): Int = TypedValue().also {
        activity.theme.resolveAttribute(R.attr.colorPrimary, it, true)
    }.data

    @Test
    fun openFromHomeBuildsEveryRowAndBackReturns() {
        val settings = openSettings()
        // The titles are compared in full and in order, so adding, dropping or moving a row fails
        // here.
        assertEquals(
            listOf(
                R.string.settings_dark_mode_title, R.string.settings_group_download,
                R.string.settings_download_with_wifi_only, R.string.settings_group_upgrade,
                R.string.settings_remove_ads, R.string.settings_group_notifications,
                R.string.settings_noti5_download_completed, R.string.settings_noti5_download_failed,
                R.string.settings_group_other, R.string.settings_rate_us, R.string.settings_more_apps,
                R.string.settings_feedback, R.string.settings_share_app, R.string.settings_how_to_use
            ).map { str(it) },
            settings.adapter.items.map { it.title }
        )
        // Position 0 is the theme grid with the 12 colours; headers show no switch.
        val grid = settings.binding.recyclerView.getChildAt(0).findViewById<RecyclerView>(R.id.themes_list)
        // The colour grid is a RecyclerView nested inside the first row, with its own adapter.
        assertEquals(12, grid.adapter!!.itemCount)
        // Headers carry a switch view but keep it gone.
        assertEquals(View.GONE, switchOf(str(R.string.settings_group_download)).visibility)
        // fragmentStack holds the tags MainActivity pushed, so opening settings adds one entry on
        // top of Home.
        assertEquals(listOf("FragmentHome", "FragmentSettings"), activity.fragmentStack)

        // Back pops the settings entry and shows Home again.
        click(settings.binding.backButton)
        assertTrue(shown() is HomeFragment)
        assertEquals(listOf("FragmentHome"), activity.fragmentStack)
    }

    @Test
    fun themeColourIsSavedAppliedAndUsedOnTheNextStart() {
        val old = openSettings()
        val grid = old.binding.recyclerView.getChildAt(0).findViewById<RecyclerView>(R.id.themes_list)
        // Position 3 is picked so that the stored index, the colour resource and the expected
        // values all use 3.
        click(grid.findViewHolderForAdapterPosition(3)!!.itemView)

        val color = ContextCompat.getColor(app, R.color.theme_color_3)
        // The preference stores the index, not the colour value.
        assertEquals(3, prefs.getInt("pref_theme_color", 0))
        // A different SettingsFragment instance shows the screen was rebuilt to take the new
        // theme.
        assertNotSame(old, shown())
        assertTrue(shown() is SettingsFragment)
        // The status bar and the theme's colorPrimary both take the chosen colour.
        assertEquals(color, activity.window.statusBarColor)
        assertEquals(color, colorPrimary())

        // A fresh launch reads the stored index and applies the same colour before anything is
        // clicked.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(color, colorPrimary())
    }

    @Test
    fun darkModeRecreatesTheActivityKeepingTheDownloadsList() {
        // Dark mode is forced off first, so one click turns it on whatever earlier tests or the
        // system night mode left behind.
        prefs.edit().putBoolean("pref_dark_mode", false).commit()
        openSettings()
        // The downloads list belongs to the application's download manager, not the activity, so
        // it outlives the recreation.
        val downloads = VideoDownloaderApplication.getInstance().downloadManager.mediaListLiveData
        val kept = MediaInfo(key = "dark-mode-kept.mp4")
        // A single known entry to compare against after the recreation.
        downloads.value = arrayListOf(kept)
        val old = activity

        click(row(str(R.string.settings_dark_mode_title)))
        // The recreation is posted, so the test waits up to 2 s for the activity getter to return
        // a new instance.
        settle(2000) { activity !== old }

        assertTrue(prefs.getBoolean("pref_dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertNotSame(old, activity)
        assertEquals(listOf(kept), downloads.value)
        // The recreated activity restores Settings rather than Home, and the dark mode switch
        // shows the stored value.
        assertTrue(shown() is SettingsFragment)
        assertTrue(switchOf(str(R.string.settings_dark_mode_title)).isChecked)
    }

    @Test
    fun wifiOnlyIsSavedWhereDownloadManagerReadsIt() {
        openSettings()
        val title = str(R.string.settings_download_with_wifi_only)
        // No value is stored yet, so checked here means the row treats an unset preference as on.
        assertTrue(switchOf(title).isChecked)
        click(row(title))
        assertFalse(switchOf(title).isChecked)
        // Because the read defaults to true, false can only come from the click having written it.
        assertFalse(prefs.getBoolean("pref_download_with_wifi_only", true))
    }

    @Test
    fun notificationMasterSwitchOffDisablesItsRows() {
        openSettings()
        val rows = listOf(R.string.settings_noti5_download_completed, R.string.settings_noti5_download_failed).map { str(it) }
        // The notifications group header acts as a master switch and writes pref_noti5_download.
        click(row(str(R.string.settings_group_notifications)))
        assertFalse(prefs.getBoolean("pref_noti5_download", true))
        for (title in rows) {
            // Both the row and its switch are disabled, so neither can be toggled while the master
            // is off.
            assertFalse(row(title).isEnabled)
            assertFalse(switchOf(title).isEnabled)
        }

        click(row(str(R.string.settings_group_notifications)))
        assertTrue(prefs.getBoolean("pref_noti5_download", false))
        // Turning the master back on enables the child rows again. A click on the failed row then
        // stores false, proven by the true default in the read.
        for (title in rows) assertTrue(row(title).isEnabled)
        click(row(rows[1]))
        assertFalse(prefs.getBoolean("pref_noti5_download_failed", true))
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi") // a phone held sideways: the rows are recycled as they scroll
    fun scrollingThroughTheRowsTogglesNothing() {
        val settings = openSettings()
        val toggled = mutableListOf<String>()
        for (item in settings.adapter.items) item.listener = object : SettingsClickListener() {
            override fun onToggle(view: View, position: Int, checked: Boolean) { toggled += item.title }
        }
        val list = settings.binding.recyclerView
        // Scrolls to the last row and back, giving each smooth scroll 2 s to run to its end.
        list.smoothScrollToPosition(settings.adapter.itemCount - 1)
        idle(2000)
        list.smoothScrollToPosition(0)
        idle(2000)
        // An empty list means no rebind reported a toggle.
        assertEquals(emptyList<String>(), toggled)
    }

    @Test
    fun clickOnlyRowsStartTheirIntentsAndStoreNoCheckedState() {
        val settings = openSettings()
        // Clicks a row, checks that it shows no switch and stores a null checked state, and
        // returns the next intent the activity started. Each call consumes one intent from the
        // shadow's queue.
        fun started(title: String): Intent {
            click(row(title))
            assertEquals(View.GONE, switchOf(title).visibility)
            assertNull(settings.adapter.items.first { it.title == title }.checked)
            return shadowOf(activity).nextStartedActivity
        }
        val pkg = app.packageName
        // Rate us opens this package's store page over https.
        assertEquals("https://play.google.com/store/apps/details?id=$pkg",
            started(str(R.string.settings_rate_us)).dataString)
        // More apps opens a market search pinned to the Play Store package.
        started(str(R.string.settings_more_apps)).run {
            assertEquals("market://search?q=pub:ExampleStudio", dataString)
            assertEquals("com.android.vending", `package`)
        }
        // Feedback is an email SEND with exactly one recipient.
        started(str(R.string.settings_feedback)).run {
            assertEquals(Intent.ACTION_SEND, action)
            assertEquals("message/rfc822", type)
            assertEquals("feedback@app.example", getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        }
        // Share goes through a chooser wrapping the SEND intent. The inner intent's subject is the
        // app name and its text is the store link.
        started(str(R.string.settings_share_app)).run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            val share = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(str(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("https://play.google.com/store/apps/details?id=$pkg", share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun removeAdsPurchaseDropsTheRowAndPremiumHidesIt() {
        openSettings()
        settle(3000) // billing setup and SKU details after the remote config fetch
        // The purchase uses the SKU the billing manager holds now, so it matches what the manager
        // checks.
        BillingClient.setTestPurchase(activity.billingManager!!.removeAdsSku)
        // Both row views are captured before the click, so they can still be tapped after the
        // adapter drops them.
        val rows = listOf(row(str(R.string.settings_remove_ads)), row(str(R.string.settings_group_upgrade)))
        click(rows[0])
        // Reads the shown fragment on each call, so it follows any replacement of the fragment.
        val titles = { (shown() as SettingsFragment).adapter.items.map { it.title } }
        // settle returns whether the condition held within 10 s, which here means the purchase
        // flow finished and the row was removed.
        assertTrue(settle(10_000) { str(R.string.settings_remove_ads) !in titles() })
        // The upgrade header is dropped along with its row.
        assertFalse(str(R.string.settings_group_upgrade) in titles())
        // Taps reaching the rows as they are taken away do nothing.
        rows.forEach { it.performClick() }

        // Leaving and reopening builds a new SettingsFragment, which still leaves the remove-ads
        // row out once the purchase is held.
        click((shown() as SettingsFragment).binding.backButton)
        click(activity.findViewById(R.id.settingsButton))
        assertFalse(str(R.string.settings_remove_ads) in titles())
    }
}
