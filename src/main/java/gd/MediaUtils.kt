/*
 * Small helpers that parsers use to read bodies and rank media variants by quality.
 */
package gd

import app.model.MediaInfo
import okhttp3.ResponseBody

object MediaUtils {
    /**
     * The first alternative captures the height in "720p", and the second captures it after the x
     * in "1280x720".
     */
    private val heightPattern = Regex("(\\d{3,4})p|\\d{3,4}x(\\d{3,4})")

    /**
     * use closes the body after reading it; a null body gives an empty string.
     */
    fun readBody(body: ResponseBody?): String = body?.use { it.string() } ?: ""

    /** "HD" from 720 lines up, "SD" below. */
    fun qualityForHeight(height: Int): String = if (height >= 720) "HD" else "SD"

    /** The height in a label such as "720p" or "1280x720", or 0 when it has none. */
    fun heightForLabel(label: String): Int {
        val m = heightPattern.find(label) ?: return 0
        // Exactly one group matched. For example, "1920x1080" leaves group 1 empty, so group 2
        // gives 1080.
        return (m.groupValues[1].ifEmpty { m.groupValues[2] }).toInt()
    }

    /** Higher is better: the height when known, else the quality label; audio-only ranks last. */
    fun qualityRank(info: MediaInfo): Int {
        // Returning 0 ranks every audio-only item below any video, even one whose quality is
        // unknown (rank 1).
        if (!info.hasVideo) return 0
        val height = heightForLabel(info.resolution)
        if (height > 0) return height
        // For example, an empty resolution with quality "HD" ranks 720, while an empty resolution
        // with quality "SD" ranks 480.
        return when {
            info.quality.contains("hd", true) -> 720
            info.quality.isNotEmpty() -> 480
            else -> 1
        }
    }
}
