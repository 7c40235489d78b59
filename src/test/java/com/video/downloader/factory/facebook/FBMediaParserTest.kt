package com.video.downloader.factory.facebook

import android.webkit.CookieManager
import app.settings.AppSettings
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import config.ConfigReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AnswerServer
import testsupport.StandIns
import testsupport.StandIns.settle
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class FBMediaParserTest {
    /**
     * single() throws if AppSettings.parsers holds no FBMediaParser or more than one.
     */
    private val parser get() = AppSettings.parsers.filterIsInstance<FBMediaParser>().single()

    @Before
    fun loggedOut() {
        // Removes the c_user cookie the logged-in test sets, so every test starts with no cookies.
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Checks the link as Home does and gives back what is stored for it. */
    private fun check(url: String) = AppSettings.fetchMedia(url).let { AppSettings.check(url) }

    @Test
    fun standInPostsListTheirVariants() {
        val fb = StandIns.facebook
        // The media files are served on the same port under /media/, so the expected URLs are
        // built from it.
        val media = "http://127.0.0.1:${fb.port()}/media/"
        val owner = StandIns.mediaDir.name

        val dash = check(fb.pageUrl("dash"))
        assertEquals(0, dash.status)
        // MPD: the video representation carries the audio one's URL; best first.
        assertEquals(listOf("HD|720p|video/mp4|${media}dash.mp4|${media}dash.m4a",
            "||audio/mp4||${media}dash.m4a"),
            dash.items.map { "${it.quality}|${it.resolution}|${it.mimeType}|${it.videoUrl}|${it.audioUrl}" })
        val video = dash.items.first()
        // Expected: the owner is the media directory's name, the description is "dash", the
        // duration is 3 s (stored in milliseconds), the id is the page URL's tail after /videos/
        // without its trailing slash, and the type is facebook.
        assertEquals(listOf(owner, "dash", 3L, fb.pageUrl("dash").substringAfter("/videos/").trimEnd('/'), "facebook"),
            listOf(video.userName, video.description, video.duration / 1000, video.id, video.type))

        val clip = check(fb.pageUrl("clip"))
        assertEquals(0, clip.status)
        // Two direct sources give two items, the HD one first.
        assertEquals(listOf("HD|${media}clip.mp4", "SD|${media}clip.small.mp4"),
            clip.items.map { "${it.quality}|${it.videoUrl}" })
        assertEquals(listOf("A clip with sound", "${media}clip.jpg", 2L),
            clip.items.first().let { listOf(it.description, it.thumbnailUrl, it.duration / 1000) })
    }

    @Test
    fun loginPageNoVideoAndFailures() {
        val fb = StandIns.facebook
        // A login page is reported with status 2 rather than as a result.
        assertEquals(2, check(fb.pageUrl("login")).status)

        val note = check(fb.pageUrl("note"))
        // A page without a video still ends with status 0, no items and no error reason.
        assertEquals(listOf(0, 0, null), listOf(note.status, note.items.size, note.errorReason))

        val missing = check(fb.pageUrl("1234567890"))
        // The server's 404 with no body becomes errorReason body_empty_404 while status stays 0.
        assertEquals(listOf(0, "body_empty_404"), listOf(missing.status, missing.errorReason))

        // Binding port 0 and closing the socket at once gives a port nothing listens on, so the
        // request is refused; the reason must name that port.
        val port = ServerSocket(0).use { it.localPort }
        val refused = check("http://127.0.0.1:$port/facebook.com/x/videos/1/")
        assertEquals(0, refused.status)
        assertTrue(refused.errorReason!!, refused.errorReason!!.contains("$port"))
    }

    @Test
    fun dashMarkupAndPageFallbacks() {
        AnswerServer().use { server ->
            // Escaped DASH markup without an MPD element, no meta description and no ld+json.
            fun rep(attrs: String, file: String, inner: String = "") =
                "\\u003CRepresentation $attrs>$inner\\u003CBaseURL>http:\\/\\/cdn.test\\/$file\\u003C\\/BaseURL>"
            val manifest = rep("FBQualityLabel=\\\"360p\\\"", "v360.mp4") +
                rep("width=\\\"1920\\\" height=\\\"1080\\\" FBQualityLabel=\\\"source\\\"", "vsrc.mp4") +
                rep("mimeType=\\\"audio\\/mp4\\\"", "a.m4a", "\\u003CAudioChannelConfiguration value=\\\"2\\\"\\/>")
            server.answer("/facebook.com/page/videos/1/", 200, """<html><head>
                <title id="pageTitle">Page Owner</title>
                <meta property="og:url" content="https://www.facebook.com/pageowner/videos/123456789012/" />
                </head><body><script>{"preferred_thumbnail":{"image":{"uri":"http://cdn.test/t.jpg"}},"duration":"PT12S",
                "manifest":"$manifest"}</script></body></html>""")
            // Worked: "source" carries no number, so its resolution comes from height 1080, giving
            // 1080p and HD. The 360p label gives SD. The audio row has empty quality, resolution
            // and video URL, and both video rows carry its URL.
            val result = check(server.base + "/facebook.com/page/videos/1/")
            assertEquals(0, result.status)
            // The label without a height takes the height attribute before it.
            assertEquals(listOf("HD|1080p|http://cdn.test/vsrc.mp4|http://cdn.test/a.m4a",
                "SD|360p|http://cdn.test/v360.mp4|http://cdn.test/a.m4a", "|||http://cdn.test/a.m4a"),
                result.items.map { "${it.quality}|${it.resolution}|${it.videoUrl}|${it.audioUrl}" })
            // The id is og:url's number and the name is the pageTitle. The avatar uses og:url's
            // owner path on graph.facebook.com, and PT12S becomes 12000 ms.
            val item = result.items.first()
            assertEquals(listOf("123456789012", "Page Owner", "http://graph.facebook.com/pageowner/picture?type=square",
                "http://cdn.test/t.jpg", 12000L),
                listOf(item.id, item.userName, item.avatarUrl, item.thumbnailUrl, item.duration))
        }
    }

    @Test
    fun directLinkWithEscapedSlashes() {
        AnswerServer().use { server ->
            // The page escapes the slashes after the host; the item's key is still the file name.
            server.answer("/facebook.com/p/videos/3/", 200, """<script>{"hd_src":"http://cdn.test\/v\/clip.mp4"}</script>""")
            // Still found after the slashes are unescaped, as the HD item keyed by its file name.
            val item = check(server.base + "/facebook.com/p/videos/3/").items.single()
            assertEquals(listOf("HD", "clip.mp4"), listOf(item.quality, item.key))
        }
    }

    @Test
    fun loggedInCheckStoresOnlyItsOwnPage() {
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=1")
        // Built on the same parser instance, so the page it delivers reaches the parse that is
        // waiting.
        val bridge = FBMediaParser.Companion.FacebookJSWebContent(parser)
        // A link checked right after another ends the first one's wait; the page delivered next is
        // the second link's only. Repeated, as the first wait starts on another thread.
        for (i in 1..10) {
            val first = "https://www.facebook.com/a/videos/$i/"
            val second = "https://www.facebook.com/b/videos/$i/"
            parser.parseURL(first)
            parser.parseURL(second)
            // Gives the first parse's wait time to start, then delivers a single page.
            settle(30)
            bridge.onPageFinished("""<script>{"sd_src":"http://cdn.test/$i.mp4"}</script>""")
            // The page must be stored under the second link.
            assertTrue(settle { AppSettings.check(second).status != -1 })
            // Extra time for any late store under the first link to appear before it is checked.
            settle(100)
            assertEquals("http://cdn.test/$i.mp4", AppSettings.check(second).items.single().videoUrl)
            assertEquals(-1, AppSettings.check(first).status)
        }
    }

    @Test
    fun remoteConfigReplacesRequestHeaders() {
        val remoteConfig = Firebase.remoteConfig
        AnswerServer().use { server ->
            server.answer("/facebook.com/p/videos/2/", 200, "<script>{\"sd_src\":\"http://cdn.test/v.mp4\"}</script>")
            val url = server.base + "/facebook.com/p/videos/2/"
            // Runs a check and returns the User-Agent of the last request the server received.
            val agent = { check(url).let { server.lastHeaders!!.getFirst("User-Agent") } }
            // The User-Agent in the parser's default fb_req_headers is the baseline the first
            // check must send.
            val defaultAgent = (parser.getDefaults()["fb_req_headers"] as JSONObject).getString("User-Agent")
            try {
                remoteConfig.setDefaultsAsync(parser.getDefaults())
                parser.applyRemoteConfig(false, ConfigReader)
                assertEquals(defaultAgent, agent())

                // An fb_req_headers object holding only a User-Agent.
                remoteConfig.setDefaultsAsync(mapOf("fb_req_headers" to JSONObject(mapOf("User-Agent" to "StandIn/1"))))
                parser.applyRemoteConfig(true, ConfigReader)
                assertEquals("StandIn/1", agent())
                // accept-language is still sent as "en", although the new object names only
                // User-Agent.
                assertEquals("en", server.lastHeaders!!.getFirst("accept-language"))
                // An empty value keeps the headers loaded before.
                remoteConfig.setDefaultsAsync(mapOf("fb_req_headers" to ""))
                // With the empty value applied, the next check must still send StandIn/1.
                parser.applyRemoteConfig(true, ConfigReader)
                assertEquals("StandIn/1", agent())
                assertEquals("SD", AppSettings.check(url).items.single().quality)
            } finally {
                // Runs even when an assertion fails, so later tests get the default headers back.
                remoteConfig.setDefaultsAsync(parser.getDefaults())
                parser.applyRemoteConfig(false, ConfigReader)
            }
        }
    }
}
