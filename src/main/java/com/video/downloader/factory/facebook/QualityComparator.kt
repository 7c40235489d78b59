/*
 * Passing b's MediaUtils.qualityRank before a's reverses the natural ascending order of
 * compareValues.
 */
package com.video.downloader.factory.facebook

import app.model.MediaInfo
import gd.MediaUtils

// Orders media by quality, best first
class QualityComparator : Comparator<MediaInfo> {
    override fun compare(a: MediaInfo, b: MediaInfo): Int {
        return compareValues(MediaUtils.qualityRank(b), MediaUtils.qualityRank(a))
    }
}
