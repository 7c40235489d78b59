/*
 * Checks how AppSettings handles links: the parser of a link decides whether it is valid and what
 * source type it has, and fetchMedia followed by check returns the stored result, with status -1
 * for an unsupported link and 0 with twitter items for a tweet.
 */
package app.settings

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.StandIns

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun parserOfTheLinkDecidesSupportAndItsResultIsStoredAndPosted() {
        // Points the Twitter API host preference at StandIns.twitter so the tweet resolves against
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("pref_twitter_api_host", StandIns.twitter.apiHost()).commit()
        val facebook = StandIns.facebook.pageUrl("clip")
        val twitter = StandIns.twitter.statusUrl("dash")
        val other = "https://example.com/videos/1"
        assertEquals(listOf(true, true, false), listOf(facebook, twitter, other).map { AppSettings.isValidUrl(it) })
        assertEquals(listOf("facebook", "twitter", null), listOf(facebook, twitter, other).map { AppSettings.getSourceType(it) })
        assertTrue(AppSettings.isFacebookType(AppSettings.getSourceType(facebook)))
        assertTrue(AppSettings.isTwitterType(AppSettings.getSourceType(twitter)))

        AppSettings.fetchMedia(other)
        assertEquals(-1, AppSettings.check(other).status)
        AppSettings.fetchMedia(twitter)
        val result = AppSettings.check(twitter)
        assertEquals(0, result.status)
        assertTrue(result.items.isNotEmpty() && result.items.all { AppSettings.isTwitterType(it.type) })
    }
}
