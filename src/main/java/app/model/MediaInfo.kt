/*
 * Room entity for one media item, with derived stream checks: url picks the stream to fetch, the
 * has-checks test which URLs are set, and isDownloaded compares the stored status.
 */
package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.download.task.DownloadState

/**
 * One media variant found by a parser, and the download row stored for it. The parsers fill the
 * first fifteen fields in this order; the download manager adds title (the file name), uri and
 * timestamp. key is the file name of the media URL and identifies the row.
 */
@Entity(tableName = "media_info")
data class MediaInfo(
    @PrimaryKey @JvmField var key: String = "",
    @JvmField var userName: String = "",
    @JvmField var avatarUrl: String = "",
    @JvmField var description: String = "",
    @JvmField var type: String = "",
    @JvmField var videoUrl: String = "",
    @JvmField var audioUrl: String = "",
    @JvmField var mimeType: String = "",
    @JvmField var quality: String = "",
    @JvmField var resolution: String = "",
    @JvmField var thumbnailUrl: String = "",
    @JvmField var duration: Long = 0L,
    @JvmField var fileSize: Long = 0L,
    @JvmField var downloaded: Long = 0L,
    /** A DownloadState ordinal, or -1 before any download. */
    @JvmField var status: Int = -1,
    /** Post id on the source site, shared by every variant of one post. */
    @JvmField var id: String = "",
    @JvmField var title: String = "",
    @JvmField var uri: String = "",
    @JvmField var timestamp: Long = 0L,
) {
    /** The stream this item downloads: the video URL, or the audio URL of an audio-only item. */
    val url: String get() = videoUrl.ifEmpty { audioUrl }

    val hasVideo: Boolean get() = videoUrl.isNotEmpty()
    val hasAudio: Boolean get() = audioUrl.isNotEmpty()

    /**
     * True only when both URLs are set: videoUrl "v" with audioUrl "a" gives true, and an empty
     * videoUrl gives false.
     */
    fun hasSeparateStreams(): Boolean = hasVideo && hasAudio

    /**
     * status stores an enum ordinal, so reordering or inserting DownloadState constants changes
     * what saved rows mean. The default -1 never matches.
     */
    fun isDownloaded(): Boolean = status == DownloadState.COMPLETED.ordinal
}
