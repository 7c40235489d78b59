/*
 * Delegates to the ffmpeg engine's own load, which reports whether the engine can run.
 */
package download

import com.video.downloader.ffmpeg.FFmpegEngine

/** Loads the merge engine once the "dynamic_ffmpeg" module is installed. */
object FfmpegLoader {
    /** True when the engine can run. */
    fun load(): Boolean {
        return FFmpegEngine.load()
    }
}
