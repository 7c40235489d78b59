/*
 * Turns a Facebook page URL into a CheckResult listing downloadable video and audio streams, and
 * stores it under that URL through AppSettings.put. parseURL fetches the page in one of two ways:
 * with OkHttp, or, when LoginSession reports a login, by loading it in a hidden WebView. In the
 * WebView case the client pushes the finished DOM back through the FBJSWebContent JavaScript
 * bridge and releases pageLatch for a waiting IO coroutine. Either way the HTML goes to
 * parseMetaTags, which gathers id, thumbnail, uploader, description and duration, then tries the
 * escaped MPD manifest, then DASH BaseURL markup, then the hd_src/sd_src/audio fields, keeping the
 * first source that yields items. pageHtml and pageLatch are shared by the bridge thread, the main
 * thread and the IO coroutine, and cancel and each new WebView load reset them.
 */
package com.video.downloader.factory.facebook

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import config.ConfigReader
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.view.webview.CustomWebView
import com.video.downloader.view.webview.LollipopFixedWebView
import app.model.MediaInfo
import app.settings.AppSettings
import gd.CheckResult
import gd.MediaParser
import gd.MediaUtils
import hd.FacebookHelper
import app.session.LoginSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject
import app.util2.parseIsoDuration
import app.util2.UrlUtils
import app.util2.JsonUtils
import android.text.TextUtils
import sd.XmlJsonConverter
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.regex.Pattern

/**
 * One instance holds one WebView, one latch and one page buffer, so a new logged-in parseURL
 * abandons any earlier one still waiting.
 */
class FBMediaParser : MediaParser() {

    /**
     * Built on the first logged-out request only; a run that takes just the WebView path never
     * creates it.
     */
    private val httpClient: OkHttpClient by lazy {
        HttpClientFactory()()
    }
    /**
     * Starts as the defaults and is replaced as a whole by applyRemoteConfig. Values are sent through
     * toString().
     */
    private var requestHeaders: Map<String, Any?> = defaultHeaders
    /**
     * Written by the JavaScript bridge on a WebView thread. Read by the IO coroutine only after
     * the latch is released. Cleared by each new load and by cancel, so no earlier page is stored.
     */
    var pageHtml: String? = null
    /**
     * One-shot latch per WebView load: created before loadUrl and counted down by the bridge, by
     * cancel or by the next parseURL. Its identity tells the waiting coroutine whether its load is
     * still the current one.
     */
    private var pageLatch: CountDownLatch? = null // lock for synchronization
    /**
     * Stays null when initWebView threw in init; the logged-in branch of parseURL then stores no
     * result at all.
     */
    var webView: WebView? = null
    /**
     * FacebookWebViewClient checks these as case-insensitive substrings anywhere in a request URL,
     * not only as endings, and answers a match with an empty response.
     */
    private val blockedExtensions = hashSetOf(".js", ".css", ".jpg", ".jpeg", ".png", ".mp4",
        ".webm", ".m4v", ".m4a", ".mp3")

    init {
        try {
            // The WebView is built at construction, so the application context must already be
            // available; any failure is swallowed and leaves webView null.
            initWebView(VideoDownloaderApplication.getAppContext())
        } catch (e: Throwable) {
        }
    }

    /**
     * Wraps the default headers, not the currently loaded ones, in one JSONObject under the same
     * key applyRemoteConfig reads.
     */
    override fun getDefaults(): Map<String, Any> = mapOf(
        FB_REQ_HEADERS_KEY to JSONObject().also {
            // A failing put ends the loop; headers added before it stay in the returned object.
            try {
                for ((k, v) in defaultHeaders)
                    it.put(k, v)
            } catch (e: Exception) { }
        }
    ).toMap()

    /**
     * The same literal "facebook" is also written as the type of every MediaInfo built below.
     */
    override fun getSourceName() = "facebook"

    override fun matchesUrl(url: String): Boolean {
        return urlPatterns.any { it.matcher(url).matches() }
    }

    override fun parseURL(url: String) {
        try {
            // Writes cookies held in memory to persistent storage before either fetch path runs; a
            // failure here does not stop the parse.
            CookieManager.getInstance().flush()
        } catch (e: Throwable) {
        }

        // Logged-in pages go through the WebView so its cookies apply. This branch returns at once
        // and the result is stored later, from another coroutine.
        if (LoginSession.isLoggedIn()) {
            try {
                // WebView calls must run on the main thread, hence Dispatchers.Main for the load.
                GlobalScope.launch(Dispatchers.Main) {
                    // Clearing pageHtml before releasing the old latch means a woken earlier
                    // coroutine reads null content and stores nothing, even if it checks before
                    // pageLatch is replaced below.
                    pageHtml = null
                    pageLatch?.countDown() // release lock if any
                    if (webView != null) {
                        pageLatch = CountDownLatch(1)
                        // Captured locally so the IO coroutine keeps waiting on this load's latch
                        // after pageLatch is replaced or nulled.
                        val latch = pageLatch
                        webView?.loadUrl(url.replace(
                            "//m.facebook.com", "//www.facebook.com"))
                        // The wait runs on IO so the main thread is not blocked. await has no
                        // timeout. A call waits on its own latch; cancel or the next call frees it.
                        GlobalScope.launch(Dispatchers.IO) {
                            // Wait for the page content delivered through the JavaScript interface
                            latch?.await()
                            val content = pageHtml
                            // If no page arrived for this call (cancel or the next call took the latch
                            // away), nothing is stored for the URL.
                            if (!content.isNullOrEmpty() && latch === pageLatch) {
                                val result = parseMetaTags(content)
                                // Status 2 means no items on a page that links to /r.php login,
                                // and 0 covers every other case; parseMetaTags' own status 1 is
                                // always overwritten.
                                result.status = if (result.items.isEmpty() && loginLinkPattern.matcher(content).find()) 2 else 0
                                // The caller's original URL, not the www rewrite, is used both as
                                // the result's url and as the storage key; the logged-out path
                                // below does the same.
                                result.url = url
                                AppSettings.put(url, result)
                            }
                        }
                    }
                }
            } catch (ex: Throwable) { }
            // The return keeps logged-in calls off the OkHttp path even when the WebView is
            // missing or the launch throws.
            return
        }

        // Fixed browser-like headers go first. The loop then applies requestHeaders, and because
        // header() replaces an earlier value with the same name, configured values win.
        val request = Request.Builder().also {
            val adjustedUrl = url.replace("//m.facebook.com", "//www.facebook.com")
            it.url(adjustedUrl)
            it.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
            it.header("cache-control", "max-age=0")
            it.header("accept-language", "en")
            it.header("sec-fetch-dest", "document")
            it.header("sec-fetch-site", "none")
            it.header("sec-fetch-mode", "navigate")
            it.header("sec-fetch-user", "?1")
            it.header("TE", "trailers")
            it.header("Upgrade-Insecure-Requests", "1")
            for ((k, v) in requestHeaders)
                it.header(k, v.toString())
        }.build()

        try {
            // execute() blocks, so a logged-out parseURL must not run on the main thread; the 10
            // second timeouts from HttpClientFactory bound the wait.
            val response = httpClient.newCall(request).execute()
            val responseBody = MediaUtils.readBody(response.body)
            // An empty body stores a result with no items whose errorReason carries the HTTP code.
            // For example, a 404 with no body gives body_empty_404.
            if (responseBody.isNotEmpty()) {
                val result = parseMetaTags(responseBody)
                // Status ends at 0 whenever items were found. It is 2 only for an empty list on a
                // page that links to login.
                if (result.items.isEmpty()) {
                    if (loginLinkPattern.matcher(responseBody).find())
                    // Page offers a login redirect link
                        result.status = 2
                    else
                        result.status = 0
                } else {
                    result.status = 0
                }
                result.url = url
                AppSettings.put(url, result)
            } else
                AppSettings.put(url, CheckResult(url = url, status = 0,
                    items = emptyList(), time = System.currentTimeMillis(),
                    errorReason = "body_empty_${response.code}"))
        } catch (e: IOException) {
            // Network failures, timeouts included, end here, and the exception message, or
            // "unknown" if it has none, becomes errorReason. Exceptions of other types from
            // parseMetaTags leave the method without storing anything.
            AppSettings.put(url, CheckResult(url = url, status = 0, items = emptyList(),
                time = System.currentTimeMillis(), errorReason = e.message ?: "unknown"))
        }
    }

    /**
     * Nulling pageLatch after releasing it makes the waiting coroutine fail its latch ===
     * pageLatch test, so a page arriving late is not stored. It touches the WebView directly, so
     * it must be called on the main thread.
     */
    override fun cancel() {
        pageHtml = null
        pageLatch?.countDown() // release lock if any
        pageLatch = null
        webView?.stopLoading()
        webView?.loadUrl("about:blank")
    }

    /**
     * An empty config string keeps the current headers. Any other value replaces the whole map, so
     * a config without User-Agent drops the default one, while the fixed headers set in parseURL
     * still go out.
     */
    override fun applyRemoteConfig(existed: Boolean, config: ConfigReader) {
        val reqHeaders = config.getString(FB_REQ_HEADERS_KEY)
        if (reqHeaders.isNotEmpty())
            requestHeaders = JsonUtils.parseToMap(reqHeaders).toMap()
    }

    /**
     * Takes only the first audio:[{url:"…" occurrence. The match stops before the closing quote,
     * so cutting the prefix leaves just the URL. Returns "" when absent or when the text is not an
     * http(s) URL.
     */
    fun extractAudioUrl(webContent: String): String {
        var audioUrl = ""
        val re1 = Pattern.compile("audio:\\[\\{url:\"([^\"]*)")
        val m1 = re1.matcher(webContent)
        if (m1.find()) {
            m1.group().let {
                // 13 is the length of the prefix audio:[{url:" in characters.
                val tmp = it.substring(13, it.length)
                if (URLUtil.isNetworkUrl(tmp))
                    audioUrl = tmp
            }
        }
        return audioUrl
    }

    /**
     * Tries four patterns, each only while nothing has been found: unquoted hd_src_no_ratelimit,
     * its quoted-key form, then the same two for hd_src. A candidate counts only if URLUtil
     * accepts it as a network URL, otherwise "" is returned.
     */
    fun extractHdUrl(webContent: String): String {
        var extractedUrl = ""

        var re = Pattern.compile("hd_src_no_ratelimit:\"([^\"]+)\"")
        var m = re.matcher(webContent)
        if (m.find()) {
            m.group().let {
                val startPos = "hd_src_no_ratelimit:\"".length
                val tmp = it.substring(startPos, it.length - 1)
                if (URLUtil.isNetworkUrl(tmp))
                    extractedUrl = tmp
            }
        }
        if (extractedUrl.isEmpty()) {
            val re = Pattern.compile("['\"]hd_src_no_ratelimit.{0,10}?['\"]:.{0,10}?['\"].+?['\"]")
            val m = re.matcher(webContent)
            if (m.find()) {
                m.group().let {
                    // The final character picks the quote kind to search for, so single-quoted
                    // values are cut the same way.
                    val quote = if (it.endsWith("\"")) "\"" else "'"
                    // Opening quote of the value, searched backwards from before the closing one
                    val lastPos = it.lastIndexOf(quote, startIndex = it.length - 2)
                    if (lastPos >= 0) {
                        val tmp = it.substring(lastPos + 1, it.length - 1)
                        if (URLUtil.isNetworkUrl(tmp))
                            extractedUrl = tmp
                    }
                }
            }
        }

        if (extractedUrl.isEmpty()) {
            // Plain hd_src is read only after both no-ratelimit forms have failed.
            re = Pattern.compile("hd_src:\"([^\"]+)\"")
            m = re.matcher(webContent)
            if (m.find()) {
                m.group().let {
                    val startPos = "hd_src:\"".length
                    val tmp = it.substring(startPos, it.length - 1)
                    if (URLUtil.isNetworkUrl(tmp))
                        extractedUrl = tmp
                }
            }
        }
        if (extractedUrl.isEmpty()) {
            val re = Pattern.compile("['\"]hd_src.{0,10}?['\"]:.{0,10}?['\"].+?['\"]")
            val m = re.matcher(webContent)
            if (m.find()) {
                m.group().let {
                    val quote = if (it.endsWith("\"")) "\"" else "'"
                    val lastPos = it.lastIndexOf(quote, startIndex = it.length - 2)
                    if (lastPos >= 0) {
                        val tmp = it.substring(lastPos + 1, it.length - 1)
                        if (URLUtil.isNetworkUrl(tmp))
                            extractedUrl = tmp
                    }
                }
            }
        }
        return extractedUrl
    }

    /**
     * Same four-step order and cutting as extractHdUrl, with the sd_src keys.
     */
    fun extractSdUrl(webContent: String): String {
        var extractedUrl = ""

        var re = Pattern.compile("sd_src_no_ratelimit:\"([^\"]+)\"")
        var m = re.matcher(webContent)
        if (m.find()) {
            m.group().let {
                val startPos = "sd_src_no_ratelimit:\"".length
                val tmp = it.substring(startPos, it.length - 1)
                if (URLUtil.isNetworkUrl(tmp))
                    extractedUrl = tmp
            }
        }
        if (extractedUrl.isEmpty()) {
            val re = Pattern.compile("['\"]sd_src_no_ratelimit.{0,10}?['\"]:.{0,10}?['\"].+?['\"]")
            val m = re.matcher(webContent)
            if (m.find()) {
                m.group().let {
                    val quote = if (it.endsWith("\"")) "\"" else "'"
                    // Opening quote of the value, searched backwards from before the closing one
                    val lastPos = it.lastIndexOf(quote, startIndex = it.length - 2)
                    if (lastPos >= 0) {
                        val tmp = it.substring(lastPos + 1, it.length - 1)
                        if (URLUtil.isNetworkUrl(tmp))
                            extractedUrl = tmp
                    }
                }
            }
        }

        if (extractedUrl.isEmpty()) {
            re = Pattern.compile("sd_src:\"([^\"]+)\"")
            m = re.matcher(webContent)
            if (m.find()) {
                m.group().let {
                    val startPos = "sd_src:\"".length
                    val tmp = it.substring(startPos, it.length - 1)
                    if (URLUtil.isNetworkUrl(tmp))
                        extractedUrl = tmp
                }
            }
        }
        if (extractedUrl.isEmpty()) {
            val re = Pattern.compile("['\"]sd_src.{0,10}?['\"]:.{0,10}?['\"].+?['\"]")
            val m = re.matcher(webContent)
            if (m.find()) {
                m.group().let {
                    val quote = if (it.endsWith("\"")) "\"" else "'"
                    val lastPos = it.lastIndexOf(quote, startIndex = it.length - 2)
                    if (lastPos >= 0) {
                        val tmp = it.substring(lastPos + 1, it.length - 1)
                        if (URLUtil.isNetworkUrl(tmp))
                            extractedUrl = tmp
                    }
                }
            }
        }
        return extractedUrl
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(context: Context) {
        // API 21 and 22 get LollipopFixedWebView, every other level gets CustomWebView. Both take
        // the application context rather than whatever context was passed.
        val view = if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            LollipopFixedWebView(context.applicationContext)
        } else {
            CustomWebView(context.applicationContext)
        }
        webView = view

        // Cookies from domains other than the loaded page's are kept for this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)

        val webSettings = view.settings
        webSettings.userAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.55 Safari/537.36"
        webSettings.javaScriptEnabled = true
        // Images are neither loaded nor fetched; only the HTML handed to the bridge is used.
        webSettings.loadsImagesAutomatically = false
        webSettings.blockNetworkImage = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true

        // The client reports the finished DOM through the interface registered on the next line.
        // The name FBJSWebContent must match the one used in the script in
        // FacebookWebViewClient.onPageFinished.
        view.webViewClient = FacebookWebViewClient(this@FBMediaParser)
        view.addJavascriptInterface(FacebookJSWebContent(this@FBMediaParser), "FBJSWebContent")
    }

    /**
     * Reads DASH markup left in the page. It looks first for one audio BaseURL after
     * AudioChannelConfiguration, then for every fbqualitylabel block, giving one video item per
     * recognised quality, each carrying the audio URL. An error in the audio step only drops the
     * audio. An error inside the video loop ends it, and the items collected so far are returned.
     */
    fun parseDashManifest(webContent: String, videoId: String, thumbnail: String, userName: String, userPhoto: String, desc: String, duration: Long): List<MediaInfo> {
        val items = ArrayList<MediaInfo>()
        var media: MediaInfo? = null
        // re finds the still-escaped region in the raw page; re2 runs on the unescaped text to cut
        // the URL between baseurl and </baseurl.
        var re = Pattern.compile("AudioChannelConfiguration\\s+.{0,500}?baseurl.{0,100}?http.+?baseurl", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        var re2 = Pattern.compile("AudioChannelConfiguration\\s+.{0,500}?baseurl.{0,100}?(http.+?)</baseurl", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        try {
            // parse audio BaseUrl
            try {
                val m = re.matcher(webContent)
                if (m.find()) {
                    val temp = unescapeJsString(m.group())
                    val m2 = re2.matcher(temp)
                    var baseUrl: String
                    if (m2.find()) {
                        val it = m2.group()
                        val startPos = it.indexOf("baseurl", ignoreCase = true)
                        val baseUrlStartPos = it.indexOf("http", startIndex = startPos + 1)
                        val baseUrlEndPos = it.indexOf("</baseurl", startIndex = baseUrlStartPos + 1, ignoreCase = true)
                        baseUrl = it.substring(baseUrlStartPos, baseUrlEndPos)
                    } else {
                        // Fallback for tags with spaces such as < BaseURL >. A missing tag makes
                        // m!! throw, which the catch below absorbs, so no audio item is added.
                        val re = Regex("<\\s*baseurl\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
                        val m = re.find(temp)
                        val baseUrlStartPos = temp.indexOf("http", startIndex = m!!.range.first + 1, ignoreCase = true)
                        val re2 = Regex("</\\s*baseurl", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
                        val m2 = re2.find(temp, startIndex = baseUrlStartPos + 1)
                        val baseUrlEndPos = m2!!.range.first
                        baseUrl = temp.substring(baseUrlStartPos, baseUrlEndPos)
                    }
                    baseUrl = unescapeHtml(baseUrl)
                    val fileName = UrlUtils.getFileName(baseUrl)
                    val mime = "audio/${UrlUtils.getFileExtension(baseUrl)}"
                    // The audio item has an empty video URL, baseUrl as its audio URL and no
                    // quality.
                    media = MediaInfo(fileName, userName, userPhoto, desc, "facebook", "", baseUrl, mime, "", "",
                        thumbnail, duration, 0L, 0L, -1, id = videoId)
                    items.add(media)
                }
            } catch (e: Throwable) { }

            re = Pattern.compile("fbqualitylabel=.{0,200}?baseurl.{0,50}?http.+?baseurl", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            re2 = Pattern.compile("fbqualitylabel=['\"](.+?)p['\"].{0,200}?baseurl.{0,50}?(http.+?)</baseurl", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            val m = re.matcher(webContent)
            while (m.find()) {
                val temp = unescapeJsString(m.group())
                val m2 = re2.matcher(temp)
                var baseUrl: String
                var quality: String
                if (m2.find()) {
                    val it = m2.group()
                    // The quality is the text between the first pair of double quotes, so
                    // FBQualityLabel="720p" gives 720p, and the URL starts at the next http after
                    // it.
                    val startPos = it.indexOf("\"") + 1
                    val endPos = it.indexOf("\"", startIndex = startPos)
                    val baseUrlStartPos = it.indexOf("http", startIndex = endPos + 1)
                    quality = it.substring(startPos, endPos)
                    val baseUrlEndPos = it.indexOf("</baseurl",
                        startIndex = baseUrlStartPos + 1, ignoreCase = true)
                    baseUrl = it.substring(baseUrlStartPos, baseUrlEndPos)
                } else {
                    // Fallback: the quality is everything from the first = to the next >, with
                    // surrounding double quotes dropped, so ="480p"> gives 480p.
                    val re = Regex("<\\s*baseurl\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
                    val m = re.find(temp)
                    val baseUrlStartPos = temp.indexOf("http", startIndex = m!!.range.first, ignoreCase = true)
                    val re2 = Regex("</\\s*baseurl", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
                    val m2 = re2.find(temp, startIndex = baseUrlStartPos)
                    val baseUrlEndPos = m2!!.range.first
                    baseUrl = temp.substring(baseUrlStartPos, baseUrlEndPos)
                    val startPos = temp.indexOf("=") + 1
                    quality = temp.substring(startPos, temp.indexOf(">", startIndex = startPos))
                    if (quality.startsWith("\"") && quality.endsWith("\""))
                        quality = quality.substring(1, quality.length - 1)
                }
                // qualityFromLabel returns two empty strings for a label it does not know, and
                // that triggers the height fallback below.
                var (fbQuality, filterString) = qualityFromLabel(quality)
                if (fbQuality.isEmpty() && filterString.isEmpty()) {
                    // Fall back to the nearest preceding height attribute
                    val pos = m.start()
                    val re3 = Pattern.compile("\\d{3,4}")
                    // Only the last height= before this block's start in the raw page counts. Its
                    // value runs to the next space, and the first 3–4 digit run in it is used, so
                    // height="720" gives 720 and the name 720p.
                    val startPos = webContent.substring(0, pos).lastIndexOf("height=")
                    if (startPos >= 0) {
                        try {
                            val substr = webContent.let {
                                val heightStartPos = startPos + "height=".length
                                val heightEndPos = it.indexOf(' ', startIndex = heightStartPos)
                                it.substring(heightStartPos, heightEndPos)
                            }
                            val m3 = re3.matcher(substr)
                            if (m3.find(0)) {
                                val height = m3.group().toInt()
                                val result = qualityFromHeight(height)
                                fbQuality = result.first
                                filterString = result.second
                            }
                        } catch (e: Exception) { }
                    }
                }
                // A block whose quality is still unknown after both tries is skipped.
                if (fbQuality.isNotEmpty() || filterString.isNotEmpty()) {
                    baseUrl = unescapeHtml(baseUrl)
                    val fileName = UrlUtils.getFileName(baseUrl)
                    // The audio URL of the audio item found above, or empty when there is none.
                    val audio = media?.audioUrl ?: ""
                    val mime = getMimeType(baseUrl) ?: "video/*"
                    items.add(MediaInfo(fileName, userName, userPhoto, desc, "facebook", baseUrl, audio, mime,
                        fbQuality, filterString, thumbnail, duration, 0L, 0L, -1, id = videoId))
                }
            }
        } catch (e: Throwable) { }
        return items
    }

    fun parseMpdManifest(webContent: String, videoId: String, thumbnail: String, userName: String, userPhoto: String, desc: String, duration: Long): List<MediaInfo> {
        val items = ArrayList<MediaInfo>()
        var media: MediaInfo? = null
        var m = Pattern.compile("\\\\u003C\\s*MPD\\s+xmlns=", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(webContent)
        // The end pattern matches the escape style of whichever start tag was found.
        val re: Pattern? = if (m.find()) {
            Pattern.compile("\\\\u003C\\s*\\\\\\/MPD\\s*>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        } else {
            m = Pattern.compile("\\\\x3C\\s*MPD\\s+xmlns=", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(webContent)
            if (m.find())
                Pattern.compile("\\\\x3C\\s*\\/MPD\\s*>", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            else
                null
        }
        var manifestContent: String? = null
        if (re != null) {
            // m is the matcher that found the start tag; re is non-null only in that case.
            val startPos = m.start()
            val endMatcher = re.matcher(webContent)
            // The end search starts at the MPD start, so earlier closing tags are ignored. Without
            // an end tag, manifestContent stays null and the list stays empty.
            if (endMatcher.find(startPos))
                manifestContent = webContent.substring(startPos, endMatcher.end()) // include the closing tag
        }
        if (manifestContent != null) {
            manifestContent = unescapeJsString(manifestContent)
            try {
                val mpdJson = XmlJsonConverter.Builder(manifestContent).build().json
                if (mpdJson != null) {
                    val reps = JsonUtils.findAllObjects(mpdJson, "Representation", true)
                    for (rep in reps) {
                        val info = mediaInfoFromRepresentation(rep) ?: continue
                        // The first representation with an audio URL becomes the audio track
                        // shared by the video items.
                        if (media == null && info.audioUrl.isNotEmpty())
                            media = info
                        // copy keeps URLs, MIME type and quality, and overlays the page metadata
                        // that mediaInfoFromRepresentation leaves empty.
                        items.add(info.copy(
                            userName = userName,
                            avatarUrl = userPhoto,
                            description = desc,
                            thumbnailUrl = thumbnail,
                            duration = duration,
                            id = videoId))
                    }
                    val audioMedia = media
                    if (audioMedia != null) {
                        // Video-only representations share the audio track
                        for (item in items)
                            if (item.audioUrl.isEmpty())
                                item.audioUrl = audioMedia.audioUrl
                    }
                    // A conversion error skips this return and yields the items gathered before
                    // it.
                    return items
                }
            } catch (ex: Exception) { }
        }
        return items
    }

    /**
     * Builds the CheckResult for one HTML page. Metadata comes first from meta tags, then from
     * ld+json, then from several regex fallbacks. Media comes from the MPD, DASH and src
     * extractors, in that order. The status it returns is always 1, and parseURL replaces it.
     */
    fun parseMetaTags(html: String): CheckResult {
        val metas = HashMap<String, String>()
        var pos = 0
        while (true) {
            // Each <meta is read up to the next />. A later tag with the same key overwrites the
            // earlier one in the map.
            pos = html.indexOf("<meta", pos)
            if (pos < 0) break
            val nextPos = html.indexOf("/>", pos)
            if (nextPos < 0) break
            html.substring(pos, nextPos).let {
                pos = nextPos + 2
                // property= is tried before name=, so og: keys and plain name keys land in one
                // map.
                val key = attributeValue(it, "property=", "name=")
                val value = attributeValue(it, "content=")
                if (key != null && value != null)
                    metas.put(key, value)
            }
        }
        var desc = metas["description"]?.let { unescapeHtml(it) }
        val ogImage = metas["og:image"]?.let { unescapeHtml(it) }
        // og:image is used only when it contains .jpg; otherwise the preferred_thumbnail uri from
        // embedded JSON is used, or "" if there is none.
        var thumb: String = if (ogImage == null || !ogImage.contains(".jpg")) {
            val found = Pattern.compile("\"preferred_thumbnail\"\\s*:\\s*.{0,50}\"uri\"\\s*:\\s*\"http",
                Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(html).let {
                if (it.find())
                    "http" + html.substring(it.end(), html.indexOf("\"", startIndex = it.end() + 1))
                else
                    ""
            }
            unescapeHtml(found)
        } else {
            ogImage
        }
        val jsonObjects = ArrayList<JSONObject>()
        // Only script bodies without any < match. A body that does not parse as a JSON object is
        // skipped.
        Pattern.compile("<script\\s+type=\"application/ld\\+json\"[^>]*>([^<]*)</script>").matcher(html).let {
            while (it.find()) {
                var str = it.group()
                val tagEnd = str.indexOf(">")
                if (tagEnd >= 0)
                    // Strips the opening tag and the trailing </script>, leaving the JSON text.
                    str = str.substring(tagEnd + 1, str.length - "</script>".length)
                try { jsonObjects.add(JSONObject(str)) } catch (ex: Exception) { }
            }
        }

        var userName: String? = null
        var userPhoto: String? = null
        // Owner id at first, replaced by the display name once one is known
        var uploader: String? = null
        var duration = 0L
        var videoId: String? = null
        try {
            // A post object has both author and video. Without one, the first object with author,
            // publisher or creator is read as a page instead.
            val postObject = jsonObjects.firstOrNull { it.has("author") && it.has("video") }
            if (postObject != null) {
                val author = postObject.get("author")
                if (author is JSONObject) {
                    // A description from the meta tags wins; ld+json description or articleBody
                    // only fills an empty one.
                    if (desc.isNullOrEmpty())
                        desc = postObject.optString("description", postObject.optString("articleBody", ""))
                    userName = author.optString("name", "")
                    userPhoto = author.optString("image", "")
                    if (author.has("identifier"))
                        // uploader holds the owner identifier for now; a display name found later
                        // replaces it.
                        uploader = author.get("identifier").toString()
                }
                val video = postObject.get("video")
                if (video is JSONObject) {
                    if (thumb.isEmpty())
                        thumb = video.optString("thumbnailUrl", "")
                    if (video.has("duration")) {
                        // Duration is taken directly from a number, or parsed from an ISO 8601
                        // string such as PT1M5S.
                        when (val value = video.get("duration")) {
                            is Number -> duration = value.toLong()
                            is String -> duration = parseIsoDuration(value)
                        }
                    }
                    // The literal text "null" is treated like an empty photo, so creator and then
                    // publisher's logo are tried.
                    if (userPhoto.isNullOrEmpty() || userPhoto == "null") {
                        if (video.has("creator")) {
                            val creator = video.get("creator")
                            if (creator is JSONObject && creator.has("image"))
                                userPhoto = creator.optString("image", "")
                        }
                    }
                    if ((userPhoto.isNullOrEmpty() || userPhoto == "null") && video.has("publisher")) {
                        val publisher = video.get("publisher")
                        if (publisher is JSONObject && publisher.has("logo") && publisher.get("logo") is JSONObject) {
                            val logo = publisher.get("logo") as JSONObject
                            if (logo.has("url"))
                                userPhoto = logo.optString("url", "")
                        }
                    }
                }
                if (postObject.has("identifier")) {
                    // The id is cut at the first colon, so 123:456 gives 123.
                    var id = postObject.get("identifier").toString()
                    val colonPos = id.indexOf(":")
                    if (colonPos >= 0)
                        id = id.substring(0, colonPos)
                    videoId = id
                }
            } else {
                val pageObject = jsonObjects.firstOrNull {
                    it.has("author") || it.has("publisher") || it.has("creator")
                }
                if (pageObject != null) {
                    // creator is preferred over publisher, and publisher over author.
                    val owner = when {
                        pageObject.has("creator") && pageObject.get("creator") is JSONObject ->
                            pageObject.get("creator") as JSONObject
                        pageObject.has("publisher") && pageObject.get("publisher") is JSONObject ->
                            pageObject.get("publisher") as JSONObject
                        pageObject.has("author") && pageObject.get("author") is JSONObject ->
                            pageObject.get("author") as JSONObject
                        else -> null
                    }
                    if (owner != null) {
                        userName = owner.optString("name", "")
                        userPhoto = if (owner.has("image")) {
                            owner.optString("image", "")
                        } else if (owner.has("logo") && owner.get("logo") is JSONObject) {
                            (owner.get("logo") as JSONObject).optString("url", "")
                        } else {
                            ""
                        }
                        if (owner.has("identifier"))
                            uploader = owner.get("identifier").toString()
                    }
                    if (thumb.isEmpty())
                        thumb = pageObject.optString("thumbnailUrl", "")
                    if (desc.isNullOrEmpty())
                        desc = pageObject.optString("description", pageObject.optString("articleBody", ""))
                    if (pageObject.has("duration")) {
                        when (val value = pageObject.get("duration")) {
                            is Number -> duration = value.toLong()
                            is String -> duration = parseIsoDuration(value)
                        }
                    }
                }
            }
        } catch (e: Exception) { }

        // When ld+json gave no id, og:url and then twitter:player are tried if they match
        // FacebookHelper.videoUrlPattern. The owner id from the same URL fills uploader only if it
        // is still empty.
        if (TextUtils.isEmpty(videoId) && metas.containsKey("og:url")) {
            val ogUrl = metas["og:url"].toString()
            if (FacebookHelper.videoUrlPattern.matcher(ogUrl).find()) {
                videoId = FacebookHelper.videoIdFromUrl(ogUrl)
                if (TextUtils.isEmpty(uploader))
                    uploader = FacebookHelper.ownerIdFromUrl(ogUrl)
            }
        }
        if (TextUtils.isEmpty(videoId) && metas.containsKey("twitter:player")) {
            val playerUrl = metas["twitter:player"].toString()
            if (FacebookHelper.videoUrlPattern.matcher(playerUrl).find()) {
                videoId = FacebookHelper.videoIdFromUrl(playerUrl)
                if (TextUtils.isEmpty(uploader))
                    uploader = FacebookHelper.ownerIdFromUrl(playerUrl)
            }
        }
        // Photo sources in order: the ld+json image, the profile_picture uri in embedded JSON, the
        // scaledImageFitWidth img src, then a graph.facebook.com picture URL built from uploader.
        var photo: String? = if (!TextUtils.isEmpty(userPhoto) && userPhoto != "null") {
            userPhoto
        } else {
            val found = Pattern.compile("\"profile_picture\"\\s*:\\s*.{0,50}\"uri\"\\s*:\\s*\"http",
                Pattern.CASE_INSENSITIVE).matcher(html).let {
                if (it.find())
                    "http" + html.substring(it.end(), html.indexOf("\"", startIndex = it.end() + 1))
                else
                    ""
            }
            unescapeHtml(found)
        }
        if (TextUtils.isEmpty(photo) || photo == "null") {
            val found = Pattern.compile("\"scaledImageFitWidth img\"\\s+src\\s*=\\s*\"http",
                Pattern.CASE_INSENSITIVE).matcher(html).let {
                if (it.find())
                    "http" + html.substring(it.end(), html.indexOf("\"", startIndex = it.end() + 1))
                else
                    ""
            }
            photo = unescapeHtml(found)
        }
        // uploader can still be an owner id here, which is what the graph URL needs; the display
        // name replaces it only afterwards.
        if ((TextUtils.isEmpty(photo) || photo == "null") && uploader != null)
            photo = "http://graph.facebook.com/$uploader/picture?type=square"
        // Last source for the name is the text of <title id="pageTitle">.
        if (TextUtils.isEmpty(userName) || userName == "null") {
            val found = Pattern.compile("<title\\s+id\\s*=\\s*\"pageTitle\"\\s*>",
                Pattern.CASE_INSENSITIVE).matcher(html).let {
                if (it.find())
                    html.substring(it.end(), html.indexOf("</title>", startIndex = it.end() + 1))
                else
                    ""
            }
            userName = unescapeHtml(found)
        }
        if (!TextUtils.isEmpty(userName) && userName != "null")
            // From here uploader is the display name whenever one was found, and that is what the
            // items carry.
            uploader = userName
        if (TextUtils.isEmpty(videoId) || videoId == "null") {
            // Looks for a quoted id of at least five digits within about 100 characters after
            // associated_video, then keeps only its digits through FacebookHelper.digitsPattern;
            // finding none gives "".
            val m1 = Pattern.compile("\"associated_video\"\\s*:\\s*\\{.{0,100}\"id\"\\s*:\\s*\"\\d{5,}\"",
                Pattern.CASE_INSENSITIVE).matcher(html)
            videoId = if (m1.find()) {
                val m2 = Pattern.compile("\"id\"\\s*:\\s*\"\\d{5,}\"",
                    Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(m1.group())
                if (m2.find()) {
                    val m3 = FacebookHelper.digitsPattern.matcher(m2.group())
                    if (m3.find()) m3.group() else ""
                } else {
                    ""
                }
            } else {
                ""
            }
        }
        val id = videoId ?: ""
        val uploaderName = uploader ?: ""
        val uploaderPhoto = photo ?: ""
        val description = desc ?: ""
        // Duration fallback: the first quoted value after FacebookHelper.durationPattern. In
        // escaped JSON such as \"PT1M5S\" the cut ends with a backslash, which is dropped before
        // parsing. A negative result becomes 0.
        if (duration <= 0L) {
            val m = FacebookHelper.durationPattern.matcher(html)
            var parsed = 0L
            if (m.find()) {
                var startPos = html.indexOf("\"", startIndex = m.end())
                if (startPos >= 0) {
                    startPos++
                    val endPos = html.indexOf("\"", startIndex = startPos)
                    if (endPos >= 0) {
                        var value = html.substring(startPos, endPos)
                        if (value.endsWith("\\"))
                            value = value.substring(0, value.length - 1)
                        parsed = parseIsoDuration(value)
                        if (parsed < 0L)
                            parsed = 0L
                    }
                }
            }
            duration = parsed
        }
        val items = ArrayList<MediaInfo>()
        // MPD results win. DASH markup is tried only when MPD gave nothing, and the src fields
        // only when both gave nothing.
        items.addAll(parseMpdManifest(html, id, thumb, uploaderName, uploaderPhoto, description, duration))
        if (items.isEmpty())
            items.addAll(parseDashManifest(html, id, thumb, uploaderName, uploaderPhoto, description, duration))
        if (items.isEmpty()) {
            val hdUrl = extractHdUrl(html)
            val sdUrl = extractSdUrl(html)
            val audioUrl = extractAudioUrl(html)
            // Up to three items: HD video, SD video and a separate audio track, each added only
            // when its URL was found.
            if (hdUrl.isNotEmpty()) {
                val mime = getMimeType(hdUrl) ?: "video/*"
                items.add(MediaInfo(UrlUtils.getFileName(hdUrl), uploaderName, uploaderPhoto, description,
                    "facebook", hdUrl, "", mime, "HD", "", thumb, duration, 0L, 0L, -1, id = id))
            }
            if (sdUrl.isNotEmpty()) {
                val mime = getMimeType(sdUrl) ?: "video/*"
                items.add(MediaInfo(UrlUtils.getFileName(sdUrl), uploaderName, uploaderPhoto, description,
                    "facebook", sdUrl, "", mime, "SD", "", thumb, duration, 0L, 0L, -1, id = id))
            }
            if (audioUrl.isNotEmpty()) {
                val mime = "audio/" + UrlUtils.getFileExtension(audioUrl)
                items.add(MediaInfo(UrlUtils.getFileName(audioUrl), uploaderName, uploaderPhoto, description,
                    "facebook", "", audioUrl, mime, "", "", thumb, duration, 0L, 0L, -1, id = id))
            }
        }
        // Best quality first, via QualityComparator.
        if (items.size > 1)
            items.sortWith(QualityComparator())
        // Status 1 here is replaced by both branches of parseURL.
        return CheckResult(id, thumb, status = 1, items = items, time = System.currentTimeMillis())
    }

    /**
     * Reads the quoted value after key, or after key2OrNull when key is absent. A key that is
     * present but unreadable returns null without trying key2OrNull. The character after the key
     * picks the quote: a double quote means double quotes, anything else means single quotes, so
     * content='x y' gives x y. The result is null when no closing quote follows.
     */
    private fun attributeValue(str: CharSequence, key: String, key2OrNull: String? = null): String? {
        val pos = str.indexOf(key, startIndex = 0, ignoreCase = false)
        if (pos >= 0) {
            val charPos = pos + key.length
            val quotePos = str.get(charPos)
                .let { if (it == '"') '"' else '\'' } // Sometimes single quote
                .let { str.indexOf(it, startIndex = charPos + 1, ignoreCase = false) }
            return if (quotePos >= 0) str.substring(charPos + 1, quotePos) // handle '"<value>">'
                else null
        } else if (key2OrNull != null) {
            return attributeValue(str, key2OrNull)
        }
        return null
    }

    companion object {
        /**
         * Shared by getDefaults and applyRemoteConfig; the config value is a JSON object mapping
         * header names to values.
         */
        private const val FB_REQ_HEADERS_KEY = "fb_req_headers"

        /** The /r.php?r= link of a page that asks to log in. */
        private val loginLinkPattern = Pattern.compile("href\\s*=\\s*\"/r.php\\?r=",
            Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)

        private val urlPatterns = listOf(
            Pattern.compile("https?://.*facebook\\.com/.*"),
            Pattern.compile("https?://.*fb\\..*/.*")
        )

        /**
         * Also the initial requestHeaders, applied to every plain request until applyRemoteConfig
         * replaces them.
         */
        private val defaultHeaders = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52",
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8",
            "cache-control" to "max-age=0",
            "accept-language" to "en",
            "sec-fetch-dest" to "document",
            "sec-fetch-site" to "none",
            "sec-fetch-mode" to "navigate",
            "sec-fetch-user" to "?1",
            "TE" to "trailers",
            "Upgrade-Insecure-Requests" to "1"
        ).toMap()

        fun getMimeType(url: String): String? {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }

        /**
         * The second value rounds the height down to a standard name, so 1000 gives 720p and 100
         * gives 120p; the first value comes from MediaUtils.qualityForHeight.
         */
        fun qualityFromHeight(height: Int): Pair<String, String> {
            val name = when {
                height >= 4320 -> "4320p"
                height >= 2160 -> "2160p"
                height >= 1440 -> "1440p"
                height >= 1080 -> "1080p"
                height >= 720 -> "720p"
                height >= 480 -> "480p"
                height >= 360 -> "360p"
                height >= 240 -> "240p"
                else -> "120p"
            }
            return Pair(MediaUtils.qualityForHeight(height), name)
        }

        /**
         * The label itself becomes the second value when MediaUtils.heightForLabel returns a
         * positive height. Two empty strings tell callers the label was not understood.
         */
        fun qualityFromLabel(label: String): Pair<String, String> {
            val height = MediaUtils.heightForLabel(label)
            return if (height > 0)
                Pair(MediaUtils.qualityForHeight(height), label)
            else
                Pair("", "")
        }

        /**
         * Builds an item from one MPD Representation; no BaseURL gives null. Without mimeType, a
         * present FBQualityLabel means video and an absent one means audio, with the URL's
         * extension or * as subtype, e.g. video/mp4. Unlabelled items are returned with empty
         * quality. Labelled ones need a known label or a numeric height, otherwise the result is
         * null.
         */
        @Throws(JSONException::class)
        fun mediaInfoFromRepresentation(representation: JSONObject): MediaInfo? {
            val fbQuality = JsonUtils.findValue(representation, "FBQualityLabel", true)
            val baseUrl = JsonUtils.findValue(representation, "BaseURL", true)
            if (baseUrl == null || baseUrl.toString().isEmpty())
                return null
            val url = unescapeHtml(baseUrl.toString())
            val mime = JsonUtils.findValue(representation, "mimeType", true)?.toString()
                ?: "${if (fbQuality != null) "video" else "audio"}/${UrlUtils.getFileExtension(url)
                    .let { it.ifEmpty { "*" } }}"
            var audioUrl = ""
            var videoUrl = ""
            // Any MIME type containing audio routes the URL to audioUrl; everything else goes to
            // videoUrl.
            if (mime.contains("audio")) {
                audioUrl = url
            } else {
                videoUrl = url
            }
            val fileName = UrlUtils.getFileName(url)
            if (fbQuality == null) {
                return MediaInfo(fileName, "", type = "facebook", videoUrl = videoUrl, audioUrl = audioUrl,
                    mimeType = unescapeJsString(mime), quality = "", resolution = "", thumbnailUrl = "",
                    duration = 0L, fileSize = 0L, downloaded = 0L, status = -1, id = "")
            }
            var (qualityName, filterString) = qualityFromLabel(fbQuality.toString())
            if (qualityName.isEmpty() && filterString.isEmpty()) {
                val height = JsonUtils.findValue(representation, "height", true)
                if (height != null) {
                    try {
                        val result = qualityFromHeight(height.toString().toInt())
                        qualityName = result.first
                        filterString = result.second
                    } catch (e: Exception) { }
                }
            }
            if (qualityName.isNotEmpty() || filterString.isNotEmpty()) {
                return MediaInfo(fileName, "", type = "facebook", videoUrl = videoUrl, audioUrl = audioUrl,
                    mimeType = unescapeJsString(mime), quality = qualityName, resolution = filterString,
                    thumbnailUrl = "", duration = 0L, fileSize = 0L, downloaded = 0L, status = -1, id = "")
            }
            return null
        }

        // Applies the string escape translators in turn, HTML 3 first and XML last
        fun unescapeHtml(src: String): String {
            val html3 = StringEscapeUtils.UNESCAPE_HTML3.translate(src)
            val second = StringEscapeUtils.UNESCAPE_HTML4.translate(html3)
            val third = StringEscapeUtils.UNESCAPE_JSON.translate(second)
            val fourth = StringEscapeUtils.UNESCAPE_CSV.translate(third)
            return StringEscapeUtils.UNESCAPE_XML.translate(fourth)
        }

        /**
         * Undoes only the escapes this parser meets in JavaScript strings: both escaped forms of <
         * (case-insensitive), escaped slashes and escaped double quotes.
         */
        fun unescapeJsString(src: String): String {
            return src.replace("\\x3C", "<", ignoreCase = true)
                .replace("\\u003C", "<", ignoreCase = true)
                .replace("\\/", "/")
                .replace("\\\"", "\"")
        }

        /**
         * Attached by initWebView; hands each finished page back to parser through the JavaScript
         * bridge.
         */
        class FacebookWebViewClient(private val parser: FBMediaParser) : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Persists cookies set during the load.
                CookieManager.getInstance().flush()

                // Sends the whole html element, wrapped in <html> tags, to the bridge method. The
                // result callback is null because the page returns through the bridge, not as the
                // script's value.
                view?.evaluateJavascript("(function() {" +
                    "FBJSWebContent.onPageFinished('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');"
                    + "})();", null)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Use this method to block unnecessary HTTP requests
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Runs for every resource request. A match returns an empty response instead of
                // fetching from the network.
                val urlString = request?.url?.toString()
                for (ext in parser.blockedExtensions)
                    if (urlString != null && urlString.contains(ext, ignoreCase = true))
                        return WebResourceResponse(null, null, null)
                return super.shouldInterceptRequest(view, request)
            }
        }

        @Keep
        class FacebookJSWebContent(private val mediaParser: FBMediaParser) {

            @JavascriptInterface
            @Keep
            fun onPageFinished(content: String) {
                mediaParser.let {
                    it.pageHtml = content
                    it.pageLatch?.countDown()
                }
            }
        }
    }
}
