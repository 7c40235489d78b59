/*
 * Regex helpers for Facebook links and page text. videoIdFromUrl and ownerIdFromUrl pull the video
 * id and the owner out of a link, and durationPattern finds the duration key in page JSON. The id
 * pattern covers /videos/ links as well as watch and video.php links carrying v=.
 */
package hd

import java.util.regex.Pattern

/**
 * Patterns for Facebook video links and page text: a post video such as
 * https://www.facebook.com/<owner>/videos/<id>/, a watch link .../watch/?v=<id>, and the
 * duration key of the page JSON.
 */
object FacebookHelper {
    /** Finds the video id of a video link; group 1 or group 2 holds it. */
    @JvmField
    val videoUrlPattern: Pattern = Pattern.compile(
        "facebook\\.com/.*?/videos/(?:[^/?#]+/)??(\\d+)|facebook\\.com/(?:watch/?|video\\.php)\\?(?:.*&)?v=(\\d+)",
        Pattern.CASE_INSENSITIVE)

    /** The owner (page or user name) of .../<owner>/videos/... links. */
    private val ownerPattern: Pattern = Pattern.compile("facebook\\.com/([^/?#]+)/videos/",
        Pattern.CASE_INSENSITIVE)

    /**
     * Matches a run of digits.
     */
    @JvmField
    val digitsPattern: Pattern = Pattern.compile("\\d+")

    /**
     * A "duration" key of the page JSON, plain or escaped (\"duration\":). Its value is the text
     * between the next pair of quotes.
     */
    @JvmField
    val durationPattern: Pattern = Pattern.compile("\\\\?\"duration\\\\?\"\\s*:\\s*",
        Pattern.CASE_INSENSITIVE)

    /** The video id of a video link, or null when the link has none. */
    fun videoIdFromUrl(url: String): String? {
        val m = videoUrlPattern.matcher(url)
        if (!m.find()) return null
        // Group 1 comes from /videos/ links and group 2 from watch or video.php links. For
        // example, /videos/vb.12/345/ gives 345: the lazy optional segment is tried empty first,
        // fails on "vb", and then swallows "vb.12/". watch/?v=42 gives 42 from group 2.
        return m.group(1) ?: m.group(2)
    }

    /** The owner of a .../<owner>/videos/<id> link, or null (watch links name none). */
    fun ownerIdFromUrl(url: String): String? {
        val m = ownerPattern.matcher(url)
        // Watch and video.php links have no /videos/ part, so they give null.
        return if (m.find()) m.group(1) else null
    }
}
