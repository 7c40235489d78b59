/*
 * Holds two marker media entries whose text fields all repeat their type name; each id ends in a
 * random UUID, fixed for the life of the process.
 */
package app.videolist

import app.model.MediaInfo
import java.util.UUID

object PlaceholderItems {
    val nativeAdItem = MediaInfo(id = "djhasdhsjh_${UUID.randomUUID()}",
            type = "nativeAd", title = "nativeAd", videoUrl = "nativeAd", mimeType = "nativeAd")
    val emptyItem = MediaInfo(id = "djhsd3874_${UUID.randomUUID()}",
            type = "emptyItem", title = "emptyItem", videoUrl = "emptyItem", mimeType = "emptyItem")
}
