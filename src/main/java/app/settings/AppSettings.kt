/*
 * Routes links to parsers and caches their check results by URL: parserFor takes the first
 * matching parser, put stores a result and signals Home, and check reads it back.
 */
package app.settings

import androidx.lifecycle.MutableLiveData
import app.twitter.TwitterParser
import com.video.downloader.factory.facebook.FBMediaParser
import gd.CheckResult
import gd.MediaParser
import java.util.concurrent.ConcurrentHashMap

/**
 * The parsers and the results of the links they checked. A stored result is posted to urlToCheck,
 * which Home observes.
 */
object AppSettings {
    /**
     * Order matters: when two parsers match a link, the first in this list wins.
     */
    val parsers: List<MediaParser> by lazy { listOf(FBMediaParser(), TwitterParser()) }

    private val results = ConcurrentHashMap<String, CheckResult>()

    /** The link whose result is ready; "" once it has been handled. */
    val urlToCheck = MutableLiveData<String>()

    private fun parserFor(url: String): MediaParser? = parsers.firstOrNull { it.matchesUrl(url) }

    /** True when one of the parsers supports the link. */
    fun isValidUrl(url: String): Boolean = parserFor(url) != null

    /** The source name of the parser that supports the link, or null. */
    fun getSourceType(url: String): String? = parserFor(url)?.getSourceName()

    fun isFacebookType(type: String?): Boolean = type == "facebook"

    fun isTwitterType(type: String?): Boolean = type == "twitter"

    /** The stored result, or an unchecked one (status -1) when the link has none yet. */
    fun check(url: String): CheckResult = results[url] ?: CheckResult(url = url, status = -1)

    /**
     * postValue may be called from any thread. Several puts before the main thread runs deliver
     * only the last URL to observers, but every result stays in the map.
     */
    fun put(url: String, result: CheckResult) {
        results[url] = result
        urlToCheck.postValue(url)
    }

    /** Runs the supporting parser; blocks, so it is called off the main thread. */
    fun fetchMedia(url: String) {
        // Does nothing when no parser supports the URL.
        parserFor(url)?.parseURL(url)
    }
}
