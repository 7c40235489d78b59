/*
 * Robolectric tests of TwitterParser, run the way Home runs them: AppSettings.fetchMedia, then
 * AppSettings.check. The API host preference points the parser at StandIns.twitter or at an
 * AnswerServer holding canned JSON for the token and tweet paths. guestToken and twitterClient are
 * static, so both are cleared before and after each test, and the host is set back to
 * DEFAULT_API_HOST. summary reduces each item to quality, resolution and the videoUrl text after
 * "/vid/", which makes variant order and labels easy to compare.
 */
package app.twitter

import app.prefs.PreferencesUtil
import app.model.MediaInfo
import app.settings.AppSettings
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.Headers
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.video.downloader.VideoDownloaderApplication
import config.ConfigReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AnswerServer
import testsupport.StandIns

@RunWith(RobolectricTestRunner::class)
class TwitterParserTest {
    /**
     * Exactly one TwitterParser must be registered among AppSettings.parsers.
     */
    private val parser get() = AppSettings.parsers.filterIsInstance<TwitterParser>().single()
    private val twitter get() = StandIns.twitter

    private fun apiHost(host: String) = PreferencesUtil.getPreferences(VideoDownloaderApplication.getAppContext())
        .edit().putString(TwitterParser.API_HOST_KEY, host).commit()

    @Before
    fun standIn() {
        apiHost(twitter.apiHost())
        TwitterParser.guestToken = ""
        TwitterParser.twitterClient = null
    }

    @After
    fun defaultHost() {
        apiHost(TwitterParser.DEFAULT_API_HOST)
        TwitterParser.guestToken = ""
        TwitterParser.twitterClient = null
    }

    /** Checks the link as Home does and gives back what is stored for it. */
    private fun check(url: String) = AppSettings.fetchMedia(url).let { AppSettings.check(url) }

    private fun summary(url: String) = summary(check(url).items)

    /**
     * For example, a videoUrl ending in "/vid/1280x720/clip.mp4" with HD quality gives
     * "HD|1280x720|1280x720/clip.mp4". A URL without "/vid/" is kept whole.
     */
    private fun summary(items: List<MediaInfo>) = items.map { "${it.quality}|${it.resolution}|${it.videoUrl.substringAfterLast("/vid/")}" }

    @Test
    fun standInTweetAndShortLinkListVariants() {
        val result = check(twitter.statusUrl("clip"))
        assertEquals(listOf(0, "", "A clip with sound"), listOf(result.status, result.errorReason, result.title))
        assertEquals(listOf("HD|1280x720|1280x720/clip.mp4", "SD|640x360|640x360/clip.small.mp4"), summary(result.items))
        val item = result.items.first()
        // Duration is stored in milliseconds, so 2 here means two seconds. The id is the last path
        // segment of the status link.
        assertEquals(listOf(StandIns.mediaDir.name, "A clip with sound", "${twitter.apiHost()}/media/clip.jpg", 2L,
            twitter.statusUrl("clip").substringAfterLast('/'), "twitter", "video/mp4"),
            listOf(item.userName, item.description, item.thumbnailUrl, item.duration / 1000, item.id, item.type, item.mimeType))

        // A short link is resolved to its tweet before the variants are listed.
        assertEquals(listOf("HD|1280x720|1280x720/dash.mp4"), summary(twitter.shortUrl("dash")))
    }

    @Test
    fun newGuestTokenAfterError239() {
        TwitterParser.guestToken = "expired"
        // Setting the time to now keeps the "expired" token from looking stale, so only the error
        // path on the "?s=239" request can make the parser fetch a new one.
        TwitterParser.guestTokenTime = System.currentTimeMillis()
        assertEquals(listOf("HD|1280x720|1280x720/dash.mp4"), summary(twitter.statusUrl("dash") + "?s=239"))
        assertNotEquals("expired", TwitterParser.guestToken)
    }

    @Test
    fun noMediaUnknownIdsAndMissingToken() {
        val note = check(twitter.statusUrl("note"))
        // A tweet without media still has status 0, with no items and the reason "no_media_found".
        assertEquals(listOf(0, 0, "no_media_found"), listOf(note.status, note.items.size, note.errorReason))
        // Both an id the server doesn't know and a short link that leads nowhere are reported as
        // "unknown_tweet_id".
        assertEquals("unknown_tweet_id", check(twitter.statusUrl("123456789012345678")).errorReason)
        assertEquals("unknown_tweet_id", check(twitter.shortUrl("nothing")).errorReason)

        AnswerServer().use { server ->
            apiHost(server.base)
            // The cleared token forces an activation request, which gets 503.
            TwitterParser.guestToken = ""
            server.answer("/1.1/guest/activate.json", 503, "")
            // No token, no tweet: saved as an unknown id, whatever the failure was.
            assertEquals("unknown_tweet_id", check(twitter.statusUrl("clip") + "?s=503").errorReason)
        }
    }

    @Test
    fun quotedTweetAndVariantsWithoutSize() {
        AnswerServer().use { server ->
            apiHost(server.base)
            server.answer("/1.1/guest/activate.json", 200, """{"guest_token":"1"}""")
            fun variant(url: String, type: String = "video/mp4") = """{"content_type":"$type","url":"http://v.test/$url"}"""
            fun video(vararg variants: String) = """{"type":"video","media_url":"http://v.test/t.jpg",
                "video_info":{"duration_millis":5000,"variants":[${variants.joinToString(",")}]}}"""
            fun tweet(id: String, name: String, media: String, more: String = "") =
                """{"id":$id,"full_text":"Text of $name https://t.co/x","display_text_range":[0,${8 + name.length}],
                "user":{"name":"$name"},"extended_entities":{"media":[$media]}$more}"""
            // A tweet without video quoting one whose only variant names no size.
            server.answer("/1.1/statuses/show/100000000000000001.json", 200, tweet("100000000000000001", "outer", "",
                ",\"quoted_status\":" + tweet("100000000000000002", "inner", video(variant("only.mp4")))))
            // Among several variants the one with no size in its URL is left out; best first.
            server.answer("/1.1/statuses/show/100000000000000003.json", 200, tweet("100000000000000003", "sizes",
                video(variant("vid/480x270/a.mp4"), variant("pl.m3u8", "application/x-mpegURL"), variant("vid/720p/b.mp4"))))

            // Only the quoted tweet has video, so its single item carries the inner tweet's id,
            // user and text.
            val quoted = check(server.base + "/twitter.com/u/status/100000000000000001").items.single()
            assertEquals(listOf("", "", "http://v.test/only.mp4", "inner", "Text of inner", "100000000000000002", 5000L),
                listOf(quoted.quality, quoted.resolution, quoted.videoUrl, quoted.userName, quoted.description, quoted.id, quoted.duration))
            // 720p ranks above 480x270 and is labelled HD. The m3u8 playlist, with no size in its
            // URL, is dropped.
            assertEquals(listOf("HD|720p|720p/b.mp4", "SD|480x270|480x270/a.mp4"),
                summary(server.base + "/twitter.com/u/status/100000000000000003"))
        }
    }

    @Test
    fun remoteConfigHeadersAndTwitterKitClient() {
        val remoteConfig = Firebase.remoteConfig
        AnswerServer().use { server ->
            apiHost(server.base)
            // The parser's own token request fails, so the configured consumer key leads to Twitter Kit.
            val tokenRequests = ArrayList<Headers>()
            // The first activation request gets 403 and later ones get token "kit". Every
            // request's headers are recorded.
            server.answers["/1.1/guest/activate.json"] = { headers ->
                tokenRequests += headers
                if (tokenRequests.size == 1) 403 to "" else 200 to """{"guest_token":"kit"}"""
            }
            server.answer("/1.1/statuses/show/100000000000000004.json", 200, """{"id":100000000000000004,"full_text":"Kit",
                "extended_entities":{"media":[{"type":"video","media_url":"http://v.test/t.jpg",
                "video_info":{"variants":[{"content_type":"video/mp4","url":"http://v.test/vid/640x360/k.mp4"}]}}]}}""")
            try {
                remoteConfig.setDefaultsAsync(mapOf("tw_req_headers" to """{"X-Stand-In":"1"}""",
                    "tw_client_config" to """{"consumer_key":"key","consumer_secret":"secret"}"""))
                parser.applyRemoteConfig(true, ConfigReader)
                assertEquals(listOf("SD|640x360|640x360/k.mp4"), summary(server.base + "/twitter.com/u/status/100000000000000004"))
                // Only the parser's own request carried the header from "tw_req_headers". The
                // second request, made through the Twitter Kit client, did not.
                assertEquals(listOf("1", null), tokenRequests.map { it.getFirst("X-Stand-In") })
                // The tweet was fetched with the token that the Kit client obtained.
                assertEquals("kit", server.lastHeaders!!.getFirst("x-guest-token"))
            } finally {
                // Putting back the defaults with an empty consumer key keeps later tests from
                // reaching the Kit client.
                remoteConfig.setDefaultsAsync(parser.getDefaults() +
                    ("tw_client_config" to """{"consumer_key":"","consumer_secret":""}"""))
                parser.applyRemoteConfig(false, ConfigReader)
            }
        }
    }
}
