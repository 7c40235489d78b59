package app.videolist

import media.MediaInfo
import java.util.UUID

/**
 * Fixed placeholder entries that share the MediaInfo type with real list items.
 */
object PlaceholderItems {
    /**
     * The random suffix is made once when this object initializes, so the id stays fixed for the
     * process but differs between runs.
     */
    val nativeAdItem = MediaInfo(id = "djhasdhsjh_${UUID.randomUUID()}",
            mediaSource = "nativeAd", title = "nativeAd", url = "nativeAd", mimeType = "nativeAd")
    val emptyItem = MediaInfo(id = "djhsd3874_${UUID.randomUUID()}",
            mediaSource = "emptyItem", title = "emptyItem", url = "emptyItem", mimeType = "emptyItem")
}
