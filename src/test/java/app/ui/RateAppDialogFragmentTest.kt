/*
 * Checks when MainActivity shows the rating prompt as the user backs out of Home, and what each
 * button does. backOnHome clears the app_analytics preferences, writes the counters the prompt
 * reads, starts the activity (which adds one to app_open_count) and presses back, and the prompt
 * is then found by tag. The defaults reach three opens and three downloads with no earlier ask,
 * which is enough for the prompt; without a prompt, back simply finishes the activity.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.video.downloader.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.StandIns

/** The rating prompt that MainActivity shows on leaving Home, and its three buttons. */
@RunWith(RobolectricTestRunner::class)
class RateAppDialogFragmentTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("app_analytics", 0)
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    /** Starts the app with these counters (app_open_count is raised by the start) and leaves Home. */
    private fun backOnHome(opens: Long = 2, downloads: Long = 3, lastAsk: Long = 0, rated: Boolean = false): MainActivity {
        prefs.edit().clear().putLong("app_open_count", opens).putLong("download_count", downloads)
            .putLong("last_ask_rating_time", lastAsk).putBoolean("has_rated", rated).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIns.settle(300)
        activity.onBackPressed()
        StandIns.settle(100)
        return activity
    }

    private fun MainActivity.prompt() = supportFragmentManager.findFragmentByTag("FragmentRating") as RateAppDialogFragment?

    private fun MainActivity.press(button: Int) {
        (prompt()!!.dialog as AlertDialog).getButton(button).performClick()
        StandIns.settle(200)
    }

    @Test
    fun promptShowsAfterThreeOpensAndDownloadsAndRateReviews() {
        val events = FirebaseAnalytics.getInstance(context).loggedEvents
        events.clear()
        val activity = backOnHome()
        assertTrue(activity.prompt()!!.dialog!!.isShowing)
        assertFalse(activity.isFinishing)
        // Showing the prompt stores the time of the ask, which must fall within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_ask_rating_time", 0) < 60_000)
        assertTrue(events.any { it.name == "popup_rating" && it.params?.getString("phase") == "show" })
        // Rate marks the app as rated, and the activity finishes.
        activity.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("has_rated", false))
        assertTrue(activity.isFinishing)
        assertTrue(events.any { it.name == "popup_rating" && it.params?.getString("phase") == "rate" })
    }

    @Test
    fun noStopsFurtherPromptsAndLaterOnlyLeaves() {
        val no = backOnHome()
        no.press(DialogInterface.BUTTON_NEGATIVE)
        // No also sets has_rated, so the prompt never returns; Later leaves it unset and only lets
        // the activity finish.
        assertTrue(prefs.getBoolean("has_rated", false))
        assertTrue(no.isFinishing)

        val later = backOnHome()
        later.press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(prefs.getBoolean("has_rated", false))
        assertTrue(later.isFinishing)
    }

    @Test
    fun noPromptWhenRatedTooSoonOrTooLittleUse() {
        val now = System.currentTimeMillis()
        // Each case changes one counter from the defaults: opens 1 becomes 2 after the start, and
        // two days since the last ask is too soon.
        for ((name, activity) in listOf(
            "rated" to { backOnHome(rated = true) },
            "asked 2 days ago" to { backOnHome(lastAsk = now - 2 * day) },
            "2 opens" to { backOnHome(opens = 1) },
            "2 downloads" to { backOnHome(downloads = 2) },
        )) {
            val main = activity()
            assertNull(name, main.prompt())
            assertTrue(name, main.isFinishing)
        }
        // Three days after the last ask the prompt comes back.
        assertTrue(backOnHome(lastAsk = now - 3 * day).prompt() != null)
    }
}
