/*
 * Checks that the tutorial screen opens from Home's button and from Settings' How to use row, and
 * that Got it returns to where it was opened. Each test builds MainActivity, taps through with a
 * 500 ms looper idle after every click, and inspects the container's fragment and MainActivity's
 * fragmentStack. The guide pages live in the tutorial's child fragment manager, where the resumed
 * one is the page on the selected tab.
 */
package app.ui

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The tutorial as Home's button and Settings' "How to use" row open it. */
@RunWith(RobolectricTestRunner::class)
class TutorialFragmentTest {
    private lateinit var activity: MainActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** The guide page shown now and its "Got it". */
    private fun gotIt(tutorial: TutorialFragment): Pair<Fragment, View> {
        // Only the selected tab's page is resumed, so this finds the visible guide. It throws if
        // no page is resumed.
        val page = tutorial.childFragmentManager.fragments.first { it.isResumed }
        return page to page.requireView().findViewById(R.id.tvGotIt)
    }

    @Test
    fun homeButtonShowsTheFacebookAndTwitterGuides() {
        start()
        click(activity.findViewById(R.id.tutorialButton))
        val tutorial = shown() as TutorialFragment
        val app = RuntimeEnvironment.getApplication()
        assertEquals(
            listOf(app.getString(R.string.tutorial_tab_facebook), app.getString(R.string.tutorial_tab_twitter)),
            (0 until tutorial.binding.tabLayout.tabCount).map { tutorial.binding.tabLayout.getTabAt(it)!!.text.toString() }
        )
        // The first tab, Facebook, is selected when the tutorial opens.
        assertTrue(gotIt(tutorial).first is FacebookGuideFragment)

        tutorial.binding.tabLayout.getTabAt(1)!!.select()
        idle()
        val (page, button) = gotIt(tutorial)
        assertTrue(page is TwitterGuideFragment)
        // Got it closes the tutorial, and the stack shows it was never pushed as an entry.
        click(button)
        assertTrue(shown() is HomeFragment)
        assertEquals(listOf("FragmentHome"), activity.fragmentStack)

        // Opened again to check that the back button also returns to Home.
        click(activity.findViewById(R.id.tutorialButton))
        click((shown() as TutorialFragment).binding.backButton)
        assertTrue(shown() is HomeFragment)
    }

    @Test
    fun howToUseRowOpensTheTutorialAndGotItReturnsToSettings() {
        start()
        click(activity.findViewById(R.id.settingsButton))
        val settings = shown() as SettingsFragment
        // The +1 accounts for the theme grid at adapter position 0, which has no entry in items.
        // For example, item index 12 sits at position 13.
        val howTo = settings.adapter.items.indexOfFirst { it.title == activity.getString(R.string.settings_how_to_use) } + 1
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row that is
        // not laid out.
        settings.binding.recyclerView.scrollToPosition(howTo)
        idle()
        click(settings.binding.recyclerView.findViewHolderForAdapterPosition(howTo)!!.itemView)

        click(gotIt(shown() as TutorialFragment).second)
        assertTrue(shown() is SettingsFragment)
        // Got it pops back to Settings, leaving Home and Settings on the stack.
        assertEquals(listOf("FragmentHome", "FragmentSettings"), activity.fragmentStack)
    }
}
