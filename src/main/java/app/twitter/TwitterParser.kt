/*
 * Takes a Twitter or t.co link, finds the numeric status id (straight from the URL or from a short
 * link's redirect Location), loads that tweet and turns its video variants into MediaInfo entries.
 * The result is stored as a CheckResult under the original URL in AppSettings. Tweets are fetched
 * over REST with a guest token that is kept in companion fields and refreshed after two hours or
 * on error code 239. When no guest token can be had, the Twitter SDK statuses service is used
 * instead, with consumer credentials from remote config. applyRemoteConfig has to run before
 * parseURL for stored headers and credentials to take effect.
 */
package app.twitter

import android.content.Context
import config.ConfigReader
import com.google.gson.Gson
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterApiClient
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.internal.TweetMediaUtils
import com.video.downloader.VideoDownloaderApplication
import app.model.MediaInfo
import app.prefs.PreferencesUtil
import app.settings.AppSettings
import gd.CheckResult
import gd.MediaParser
import gd.MediaUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier
import org.json.JSONObject
import app.util2.JsonUtils
import app.util2.UrlUtils

/**
 * Resolves Twitter status links to a tweet id and collects the video variants of that tweet,
 * either through the guest-token REST API or through the Twitter SDK client.
 */
@Suppress("HardCodedStringLiteral")
class TwitterParser : MediaParser() {

    /**
     * State here is shared by every parser instance: the SDK client, the cached guest token and
     * the time it was fetched.
     */
    companion object {
        private val urlPatterns = listOf<Pattern>(
            Pattern.compile("https?://.*twitter\\.com/.*"),
            Pattern.compile("https?://t.co/.*")
        )

        /**
         * Seeds requestHeaders, and getDefaults publishes it as JSON under "tw_req_headers".
         */
        private val defaultHeaders = mapOf<String, Any>(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52",
            "Authorization" to "Bearer YOUR_BEARER_TOKEN"
        )

        /**
         * Built lazily by getClient and reused after that; it stays null if building fails.
         */
        var twitterClient: TwitterApiClient? = null
        /**
         * An empty string means no usable token, and parseURL then fetches one.
         */
        var guestToken: String = ""
        /**
         * Epoch milliseconds of the last token fetch; the initial 0 makes the first parseURL call
         * fetch a token.
         */
        var guestTokenTime: Long = 0L

        /** Default preferences key of the API host, so a run or test can use another server. */
        const val API_HOST_KEY = "pref_twitter_api_host"
        /**
         * Used when the preference is absent or stored as null.
         */
        const val DEFAULT_API_HOST = "https://api.twitter.com"

        /** The Twitter API host of every request, the parser's and the SDK client's. */
        @JvmStatic
        fun apiHost(): String = PreferencesUtil.getPreferences(VideoDownloaderApplication.getAppContext())
            .getString(API_HOST_KEY, DEFAULT_API_HOST) ?: DEFAULT_API_HOST

        /**
         * Content type of the empty POST body sent by fetchGuestToken.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Matches forms such as "720p"; the trailing "p" is dropped before the height is parsed.
         */
        private val pixelHeightRegex = Regex("\\d{3,4}p")
        /**
         * Matches forms such as "1280x720" anywhere in a variant URL and is tried before
         * pixelHeightRegex.
         */
        private val dimensionRegex = Regex("\\d{3,4}x\\d{3,4}")

        /**
         * Returns the cached client when there is one; otherwise it installs the SDK singleton if
         * absent and builds a client. Any exception is swallowed, so the result can be null. The
         * keys count only on the first successful build: later calls get the cached client
         * whatever keys they pass.
         */
        fun getClient(consumerKey: String, consumerSecret: String): TwitterApiClient? {
            val client = twitterClient
            if (client == null) {
                try {
                    val application: Context = VideoDownloaderApplication.getInstance().applicationContext
                    val authConfig = TwitterAuthConfig(consumerKey, consumerSecret)
                    val config = TwitterConfig.Builder(application).twitterAuthConfig(authConfig).build()
                    // Set up the SDK singleton only once.
                    synchronized(Twitter::class.java) {
                        if (Twitter.instance == null) {
                            Twitter.instance = Twitter(config)
                        }
                    }
                    twitterClient = TwitterApiClient()
                } catch (e: Exception) {
                }
                return twitterClient
            }
            return client
        }
    }

    /**
     * Needs at least 15 digits after "/status/"; other links, shorter ids included, go through the
     * redirect lookup in parseURL.
     */
    private val statusUrlRegex = Regex("twitter.com/.+/status/\\d{15,}")

    /**
     * Built on first use and kept per instance, with 10-second connect, write and read timeouts.
     */
    private val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.certificatePinner(CertificatePinner.Builder().build())
        builder.connectTimeout(10L, TimeUnit.SECONDS)
        builder.writeTimeout(10L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)
        builder.hostnameVerifier(OkHostnameVerifier)
        builder.build()
    }

    override fun getSourceName(): String = "twitter"

    /**
     * Returns true if either companion pattern matches the whole URL.
     */
    override fun matchesUrl(url: String): Boolean {
        return urlPatterns.any { it.matcher(url).matches() }
    }

    /**
     * Does nothing, so a parseURL call that has started runs to its end.
     */
    override fun cancel() {
    }

    /**
     * Header pairs are copied into a JSONObject, and a failing put leaves it partly filled; the
     * empty "tw_client_config" makes applyRemoteConfig skip the credential step.
     */
    override fun getDefaults(): Map<String, Any> {
        val reqHeadersObj = JSONObject()
        try {
            for ((k, v) in defaultHeaders) {
                reqHeadersObj.put(k, v)
            }
        } catch (e: Exception) { }

        // These keys are the ones applyRemoteConfig reads back.
        return mapOf(
            "tw_req_headers" to reqHeadersObj,
            "tw_client_config" to ""
        )
    }

    /**
     * Defaults apply until applyRemoteConfig finds stored headers under "tw_req_headers".
     */
    private var requestHeaders: Map<String, Any?> = defaultHeaders
    /**
     * Stay empty until remote config supplies both keys; parseURL reports "missing_guest_token"
     * while either is empty.
     */
    private var consumerKey: String? = ""
    private var consumerSecret: String? = ""

    /**
     * isConsumed is not read. Stored headers replace requestHeaders as a whole. A client config
     * lacking either key returns early and keeps the earlier credentials.
     */
    override fun applyRemoteConfig(isConsumed: Boolean, extraStorage: ConfigReader) {
        val resultHeader = extraStorage.getString("tw_req_headers")
        if (resultHeader.isNotEmpty()) {
            requestHeaders = JsonUtils.parseToMap(resultHeader).toMap()
        }
        val resultConfig = extraStorage.getString("tw_client_config")
        if (resultConfig.isNotEmpty()) {
            val jobj = JsonUtils.parseToMap(resultConfig)
            if (!jobj.containsKey("consumer_key") || !jobj.containsKey("consumer_secret")) return
            consumerKey = jobj["consumer_key"].toString()
            consumerSecret = jobj["consumer_secret"].toString()
        }
    }

    /**
     * Works synchronously over the network and records its outcome in AppSettings rather than
     * returning it; every exception is caught and stored as the error code.
     */
    override fun parseURL(url: String) {
        try {
            var statusId: String? = null
            val tempUrl: String?
            if (statusUrlRegex.containsMatchIn(url)) {
                statusId = extractTweetId(url)
            } else {
                // Short links are resolved through their redirect target.
                tempUrl = try {
                    // With redirects off, only the first hop is read: for a t.co link the Location
                    // header is expected to hold the full status URL.
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = false
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 300
                        || responseCode == 307
                        || responseCode == 308
                    ) {
                        connection.getHeaderField("Location")
                    } else null
                } catch (e: Exception) { null }
                // A failed or non-redirect lookup gives null here, which ends in
                // "unknown_tweet_id".
                statusId = extractTweetId(tempUrl)
            }
            log("TWMediaParser parseURL $url to tweetID :  $statusId")

            var errCode = ""
            var tweet: Tweet? = null
            if (statusId != null) {
                // 7200000 ms is two hours, so a token fetched at 10:00 is reused until 12:00.
                if (guestToken.isEmpty() || System.currentTimeMillis() - guestTokenTime >= 7200000) {
                    guestToken = fetchGuestToken()
                    guestTokenTime = System.currentTimeMillis()
                }
                // Reached only when the token fetch returned nothing; the SDK path then needs both
                // consumer credentials.
                if (guestToken.isEmpty()) {
                    val tmpConsumerKey = consumerKey
                    val tmpConsumerSecret = consumerSecret
                    if (tmpConsumerKey.isNullOrEmpty() || tmpConsumerSecret.isNullOrEmpty()) {
                        errCode = "missing_guest_token"
                    } else {
                        twitterClient = getClient(tmpConsumerKey, tmpConsumerSecret)
                        val client = twitterClient
                        if (client != null) {
                            val showCall =
                                client.statusesService.show(statusId.toLong(), java.lang.Boolean.FALSE, java.lang.Boolean.TRUE, java.lang.Boolean.TRUE)
                            // execute() blocks the calling thread until the SDK request finishes.
                            val response = showCall.execute()
                            log("TWMediaParser parseURL use twitter client api ${response.raw().message} , ${response.raw().code} , ${response.errorBody()}")
                            // A non-null error body marks a failed response, recorded as, for
                            // example, "error_body_404"; tweet stays null.
                            val body = response.errorBody()
                            if (body != null) {
                                log("TWMediaParser parseURL err body " + MediaUtils.readBody(body))
                                errCode = "error_body_" + response.raw().code
                            } else {
                                tweet = response.body()
                                errCode = ""
                            }
                        }
                    }
                } else {
                    val tweetStr = fetchTweetJson(guestToken, statusId)
                    // fetchTweetJson returns "" on failure, and Gson turns an empty string into
                    // null, which leads to the "unknown_tweet_id" branch.
                    tweet = Gson().fromJson(tweetStr, Tweet::class.java)
                }
            } else {
                errCode = "unknown_tweet_id"
            }

            if (tweet != null) {
                val mediaInfos: ArrayList<MediaInfo> = getMediaInfos(tweet)
                // The quoted tweet is tried only when the tweet itself yields no media.
                if (mediaInfos.isEmpty() && tweet.quotedStatus != null) {
                    mediaInfos.addAll(getMediaInfos(tweet.quotedStatus))
                }
                if (mediaInfos.isNotEmpty()) {
                    if (mediaInfos.size > 1) {
                        // The best quality comes first, so the first entry supplies the title and
                        // description below.
                        mediaInfos.sortByDescending { MediaUtils.qualityRank(it) }
                    }
                } else {
                    // A CheckResult with an empty list is still stored, carrying "no_media_found".
                    errCode = "no_media_found"
                }
                // Title and description both read the same field of the top-ranked entry.
                val title = if (mediaInfos.isNotEmpty()) mediaInfos.first().description else ""
                val description = if (mediaInfos.isNotEmpty()) mediaInfos.first().description else ""
                AppSettings.put(url, CheckResult(title, description, url, 0, mediaInfos, System.currentTimeMillis(), errCode))
            } else {
                // Every path without a tweet records "unknown_tweet_id", including the
                // "missing_guest_token" and "error_body_" codes set above.
                AppSettings.put(url, CheckResult(null, null, url, 0, emptyList(), System.currentTimeMillis(), "unknown_tweet_id"))
            }
        } catch (e: Exception) {
            log("parseURL $url err : $e")
            // Exceptions with no message are recorded as "unknown".
            val errMessage = e.message ?: "unknown"
            AppSettings.put(url, CheckResult(null, null, url, 0, emptyList(), System.currentTimeMillis(), errMessage))
        }
    }

    /**
     * Makes one MediaInfo for each usable variant of the tweet's video entity; the list is empty
     * when there is no video entity or no supported variant.
     */
    fun getMediaInfos(tweet: Tweet): ArrayList<MediaInfo> {
        val resList: ArrayList<MediaInfo> = arrayListOf()
        log(
            "TWMediaParser tweet getMediaInfos : " +
                runCatching { tweet.text.subSequence(tweet.displayTextRange.first(), tweet.displayTextRange.last()) }.getOrNull() +
                " , " + tweet.user?.idStr + " , " + tweet.text + " , " + tweet.user?.name + ", " + tweet.user?.profileBannerUrl
        )
        val legacyData = TweetMediaUtils.getVideoEntity(tweet)
        if (legacyData == null || TweetMediaUtils.getSupportedVariant(legacyData) == null) {
            return resList
        }

        val legacy = TweetMediaUtils.getVideoEntity(tweet)
        log("TWMediaParser getVideoEntity " + legacy.type + " , " + legacy.videoInfo.durationMillis)
        // Turns escaped "\/" sequences in the media URL into plain slashes; the result is the
        // thumbnail of every entry.
        val thumb = legacy.mediaUrl.replace("\\/", "/")
        val variants = legacy.videoInfo.variants
        for (variant in variants) {
            log("parseURL " + legacy.url + " , " + variant.url + " , " + variant.contentType + " , " + variant.bitrate)
            var quality = ""
            var resolution = ""
            // A "1280x720" match passes the height 720 to qualityForHeight; if that throws, the
            // raw match becomes the quality and the resolution is cleared.
            val dimensionMatch = dimensionRegex.find(variant.url)
            if (dimensionMatch != null) {
                resolution = dimensionMatch.value
                try {
                    // For "1280x720" the text after "x", 720, is parsed as the height.
                    quality = MediaUtils.qualityForHeight(resolution.substring(resolution.indexOf("x") + 1).toInt())
                } catch (e: Exception) {
                    quality = resolution
                    resolution = ""
                }
            } else {
                val heightMatch = pixelHeightRegex.find(variant.url)
                if (heightMatch != null) {
                    resolution = heightMatch.value
                    try {
                        // For "1080p" the text before the last character, 1080, is parsed as the
                        // height.
                        quality = MediaUtils.qualityForHeight(resolution.substring(0, resolution.length - 1).toInt())
                    } catch (e: Exception) {
                        quality = resolution
                        resolution = ""
                    }
                }
            }
            // A single variant is kept even when its quality cannot be read.
            if (quality.isEmpty() && resolution.isEmpty() && variants.size != 1) {
                // With several variants, a URL that has neither pattern (for example a playlist
                // URL) is left out.
                continue
            }

            val mediaUrl = variant.url
            val mime = if (!variant.contentType.isNullOrEmpty()) variant.contentType else "video/*"
            var title = tweet.text
            try {
                // The display range trims the text, e.g. range [0, 42] keeps the first 42
                // characters; if the range is out of bounds or throws, the full text is used.
                if (tweet.displayTextRange.size >= 2) {
                    val startIndex = tweet.displayTextRange.first()
                    val endIndex = tweet.displayTextRange.last()
                    if (startIndex >= 0 && endIndex <= tweet.text.length) {
                        title = tweet.text.substring(startIndex, endIndex)
                    }
                }
            } catch (e: Throwable) {
                title = tweet.text
            }

            val audioUrl: String
            val videoUrl: String
            // Exactly one of the two URL fields gets the media URL, chosen by whether the MIME
            // string contains "audio".
            if (mime.contains("audio")) {
                audioUrl = mediaUrl
                videoUrl = ""
            } else {
                videoUrl = mediaUrl
                audioUrl = ""
            }
            val user = tweet.user

            // All entries of one tweet share the same title, author, thumbnail, duration and id,
            // the tweet id.
            resList.add(
                MediaInfo(
                    UrlUtils.getFileName(mediaUrl),
                    user?.name ?: "",
                    user?.profileImageUrl ?: "",
                    title,
                    "twitter",
                    videoUrl,
                    audioUrl,
                    mime,
                    quality,
                    resolution,
                    thumb,
                    legacy.videoInfo.durationMillis,
                    0L,
                    0L,
                    -1,
                    id = tweet.id.toString(),
                )
            )
        }
        return resList
    }

    /**
     * Takes the digits right after "/status/" and stops at the first non-digit, e.g.
     * ".../status/1234567890123456789?s=20" gives "1234567890123456789". If a non-digit follows at
     * once it returns an empty string, and it returns null when "/status/" is absent.
     */
    fun extractTweetId(url: String?): String? {
        if (url.isNullOrEmpty()) return null
        val idx = url.indexOf("/status/")
        if (idx >= 0) {
            val tid = url.substring(idx + "/status/".length)
            val matchResult = Regex("[^\\d]").find(tid)
            return if (matchResult != null) tid.substring(0, matchResult.range.first) else tid
        }
        return null
    }

    /**
     * POSTs an empty JSON body to the guest activate endpoint and reads "guest_token" from the
     * reply. Non-200 status, a missing body, bad JSON or a missing key all give "". Network
     * exceptions reach the caller.
     */
    fun fetchGuestToken(): String {
        val req = Request.Builder().apply {
            url("${apiHost()}/1.1/guest/activate.json")
            addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52")
            addHeader("Accept", "*/*")
            addHeader("te", "trailers")
            addHeader("Content-Type", "application/json;charset=UTF-8")
            addHeader("Authorization", "Bearer YOUR_BEARER_TOKEN")
            // addHeader appends instead of replacing, so a stored header with the same name as a
            // fixed one is sent with both values.
            for ((k, v) in requestHeaders) {
                addHeader(k, v.toString())
            }
            method("POST", "".toRequestBody(jsonMediaType))
        }.build()
        val resp = httpClient.newCall(req).execute()
        if (resp.code == 200) {
            val body = resp.body
            if (body != null) {
                val responseStr = MediaUtils.readBody(body)
                log("getGuestToken $responseStr")
                return try {
                    JSONObject(responseStr).optString("guest_token", "")
                } catch (e: Exception) { "" }
            }
        }
        return ""
    }

    /**
     * GETs the status in extended mode with the guest token; the caller reads and judges the
     * response.
     */
    fun requestTweet(guestToken: String, statusId: String): Response {
        val builder = Request.Builder()
        val url = "${apiHost()}/1.1/statuses/show/$statusId.json?tweet_mode=extended"
        builder.url(url)
        builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52")
        builder.addHeader("Accept", "*/*")
        builder.addHeader("te", "trailers")
        builder.addHeader("Content-Type", "application/json;charset=UTF-8")
        builder.addHeader("Authorization", "Bearer YOUR_BEARER_TOKEN")
        builder.addHeader("x-guest-token", guestToken)
        for ((k, v) in requestHeaders) {
            builder.addHeader(k, v.toString())
        }
        builder.method("GET", null)

        val req = builder.build()
        return httpClient.newCall(req).execute()
    }

    /**
     * Returns the tweet JSON, or "" when the first request and the optional retry both fail.
     */
    fun fetchTweetJson(guestToken: String, statusId: String): String {
        val resp = requestTweet(guestToken, statusId)
        if (resp.code == 200) {
            val body = resp.body
            if (body != null) {
                return MediaUtils.readBody(body)
            }
        }

        // Error code 239 means the guest token is no longer valid.
        var needUpdate = false
        try {
            // The error body is parsed as a map with an "errors" list; any failure while reading
            // or parsing leaves needUpdate false.
            val errorStr = MediaUtils.readBody(resp.body)
            log("showTweetId $statusId err ${resp.code} , $errorStr")
            val respJson = JsonUtils.parseToMap(errorStr)
            if (respJson.containsKey("errors")) {
                val errors = respJson["errors"]
                if (errors is List<*>) {
                    for (it in errors) {
                        if (it is Map<*, *> && it.containsKey("code") && it["code"] is Number) {
                            val code: Any? = it["code"]
                            if ((code as Number).toInt() == 239) {
                                needUpdate = true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) { }
        if (needUpdate) {
            // Writes the shared companion token and time, so later parseURL calls reuse the new
            // token.
            TwitterParser.guestToken = fetchGuestToken()
            guestTokenTime = System.currentTimeMillis()

            // Retries only once; a second failure returns "".
            val respNew = requestTweet(TwitterParser.guestToken, statusId)
            if (respNew.code == 200) {
                val body = respNew.body
                if (body != null) {
                    return MediaUtils.readBody(body)
                }
            }
        }
        return ""
    }

    // Debug logging hook; the message is built but not written anywhere.
    @Suppress("UNUSED_PARAMETER")
    private fun log(msg: String) {
    }
}
