/*
 * Carries one link check's title, the media items found and the error reason between a parser and
 * its callers.
 */
package gd

import app.model.MediaInfo
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The outcome of one link check. status 0 is a finished check, 1 a parsed page the parser has
 * not judged yet, 2 a page that asks to log in.
 */
data class CheckResult(
    var title: String? = null,
    var description: String? = null,
    var url: String = "",
    var status: Int = 0,
    var items: List<MediaInfo> = emptyList(),
    var time: Long = 0L,
    var errorReason: String? = null,
) {
    /** Host that answered, when a parser records one. */
    var host: String? = null

    /**
     * Recomputed from url on each read; an empty or unparsable url gives null.
     */
    val requestHost: String? get() = url.toHttpUrlOrNull()?.host
}
