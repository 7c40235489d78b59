/*
 * Holds one merge session reference, volatile so other threads see each new value at once.
 */
package app.merge

import com.video.downloader.ffmpeg.FFmpegSession

/** The merge engine session now running, so a pause can cancel it. */
object CallHolder {
    @Volatile
    var activeCall: FFmpegSession? = null
}
