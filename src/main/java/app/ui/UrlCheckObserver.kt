/*
 * Handles a URL posted for checking. It runs AppSettings.check, clears the posted URL, and turns
 * the result into a media list for the home fragment, a login prompt, or an analytics error event.
 * When items are found, each is replaced by a copy of the stored record with the same URL from the
 * media DAO, or copied with status -1 if none exists, which keeps stored download state for known
 * URLs. For any non-empty URL, checkingUrl is set to false at the end, whatever the outcome.
 */
package app.ui

import android.os.Bundle
import androidx.lifecycle.Observer
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.video.downloader.VideoDownloaderApplication
import java.util.regex.Pattern
import app.model.MediaInfo
import app.settings.AppSettings
import app.session.LoginSession
import stats.AdConfig

class UrlCheckObserver(private val fragment: HomeFragment) :
    Observer<Any?> {
    /**
     * Null and empty values are ignored, which covers the empty string written to urlToCheck
     * below.
     */
    override fun onChanged(value: Any?) {
        val url = value as String?
        if (url != null && url.isNotEmpty()) {
            val parsedUrl = AppSettings.check(url)
            // urlToCheck is reset right after the check, so the URL is consumed once.
            AppSettings.urlToCheck.value = ""
            // Only statuses 0 and 2 act here. Any other status just clears checkingUrl below.
            when (parsedUrl.status) {
                0 -> {
                    val downloadingList = parsedUrl.items
                    if (downloadingList.isNotEmpty()) {
                        val db = VideoDownloaderApplication.getInstance().mediaDao()
                        val downloadList = mutableListOf<MediaInfo>()
                        downloadingList.forEach {
                            // findByUrl runs synchronously inside onChanged, once per found item.
                            val oldMedia = db.findByUrl(it.url)
                            if (oldMedia != null) {
                                downloadList.add(oldMedia.copy())
                            } else {
                                downloadList.add(it.copy(status = -1))
                            }
                        }
                        (fragment).mediaList.value = downloadList
                        // The success event takes its type from the first item only.
                        AdConfig.logDownloadClick(
                            downloadingList.first().type,
                            "succeed_get_data"
                        )
                    } else {
                        // With no items, a logged-in session gets an empty mediaList and an error
                        // event. A logged-out session is sent the show_require_login dialog event
                        // instead.
                        if (LoginSession.isLoggedIn()) {
                            (fragment).mediaList.value = emptyList()
                            // The event is logged only when a source type is known. url_species
                            // comes from the first pattern that matches, so a URL matching both
                            // the watch and videos patterns is labeled watch, and anything
                            // unmatched is labeled other.
                            AppSettings.getSourceType(url)?.let { type ->
                                val urlType =
                                    if (Pattern.compile("https?://(www\\.)?facebook.com/watch/.*")
                                            .matcher(url)
                                            .matches() ||
                                        Pattern.compile("https?://(fb\\.)?watch/.*").matcher(url)
                                            .matches()
                                    ) {
                                        "watch"
                                    } else if (Pattern.compile("https?://(fb\\.)?gg/.*")
                                            .matcher(url)
                                            .matches()
                                    ) {
                                        "games"
                                    } else if (Pattern.compile("https?://(www\\.)?facebook.com/.*/videos/.*")
                                            .matcher(url)
                                            .matches()
                                    ) {
                                        "video"
                                    } else if (Pattern.compile("https?://(www\\.)?facebook.com/groups/.*")
                                            .matcher(url)
                                            .matches()
                                    ) {
                                        "groups"
                                    } else if (Pattern.compile("https?://(www\\.)?facebook.com/.*/posts/.*")
                                            .matcher(url)
                                            .matches()
                                    ) {
                                        "posts"
                                    } else if (Pattern.compile("https?://(www\\.)?facebook.com/stories/.*")
                                            .matcher(url)
                                            .matches()
                                    ) {
                                        "story"
                                    } else {
                                        "other"
                                    }
                                // The host is logged only when the remote config flag
                                // log_error_host is true. It prefers parsedUrl.host and falls back
                                // to requestHost when host is null or empty.
                                val errorHost =
                                    if (Firebase.remoteConfig.getBoolean("log_error_host")) {
                                        parsedUrl.host.takeIf { !it.isNullOrEmpty() }
                                            ?: parsedUrl.requestHost
                                    } else null
                                val errorCode = parsedUrl.errorReason
                                val bundle = Bundle()
                                bundle.putString("type", type)
                                bundle.putString("phase", "error_get_data")
                                // error_code and host are added only when present, while type,
                                // phase and url_species are always set.
                                if (errorCode != null) {
                                    bundle.putString("error_code", errorCode)
                                }
                                if (errorHost != null) {
                                    bundle.putString("host", errorHost)
                                }
                                bundle.putString("url_species", urlType)
                                // runCatching swallows any failure from the analytics call.
                                runCatching {
                                    Firebase.analytics.logEvent("click_download_button", bundle)
                                }
                            }
                        } else {
                            (fragment).dialogEvent.value = "show_require_login"
                        }
                    }
                }
                // Status 2 asks for login without checking the current session.
                2 -> {
                    (fragment).dialogEvent.value = "show_require_login"
                }
            }
            (fragment).checkingUrl.value = false
        }
    }
}
