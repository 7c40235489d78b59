// Stands for the ffmpeg engine of the "dynamic_ffmpeg" feature module (not served): runs the
// machine's ffmpeg and ffprobe binaries with ProcessBuilder.
package com.video.downloader.ffmpeg

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** One engine run. cancel() stops its process; the run then ends without success. */
class FFmpegSession internal constructor(val sessionId: Long) {
    @Volatile
    internal var process: Process? = null

    @Volatile
    var cancelled = false
        private set

    /** The process's exit code, -1 until it ends (or when it could not start). */
    @Volatile
    var returnCode = -1
        internal set

    /** The output's duration in ms, 0 when unknown. */
    @Volatile
    var durationMs = 0L
        internal set

    /** What ffmpeg printed. */
    @Volatile
    var output = ""
        internal set

    val isSuccess: Boolean get() = returnCode == 0 && !cancelled

    fun cancel() {
        cancelled = true
        process?.destroy()
    }
}

object FFmpegEngine {
    private val nextSessionId = AtomicLong(0)
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "ffmpeg-engine").apply { isDaemon = true }
    }

    /** True when the ffmpeg binary runs. */
    fun load(): Boolean {
        return try {
            exec(listOf("ffmpeg", "-version")).first == 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies the video of [videoPath] and the audio of [audioPath], without re-encoding, into
     * [outputPath] (overwritten; the extension picks the container), in the background.
     * [callback] gets the ended session on the engine's thread.
     */
    fun muxAsync(videoPath: String, audioPath: String, outputPath: String, callback: (FFmpegSession) -> Unit): FFmpegSession {
        val session = FFmpegSession(nextSessionId.getAndIncrement())
        executor.execute {
            try {
                if (!session.cancelled) {
                    val command = listOf(
                        "ffmpeg", "-nostdin", "-y", "-i", videoPath, "-i", audioPath,
                        "-map", "0:v", "-map", "1:a", "-c", "copy", outputPath
                    )
                    val (code, text) = exec(command) { session.process = it }
                    session.output = text
                    session.returnCode = code
                    if (session.isSuccess) {
                        session.durationMs = probeDurationMs(outputPath)
                    }
                }
            } catch (e: Exception) {
                session.output = e.toString()
            } finally {
                callback(session)
            }
        }
        return session
    }

    /** The duration ffprobe reports for [path], in ms; 0 when it reports none. */
    private fun probeDurationMs(path: String): Long {
        val (code, text) = exec(listOf(
            "ffprobe", "-v", "error", "-show_entries", "format=duration",
            "-of", "default=noprint_wrappers=1:nokey=1", path
        ))
        val seconds = if (code == 0) text.trim().toDoubleOrNull() else null
        return if (seconds != null) (seconds * 1000).toLong() else 0L
    }

    /** Runs [command] to its end: its exit code and its merged output. */
    private fun exec(command: List<String>, started: (Process) -> Unit = {}): Pair<Int, String> {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        started(process)
        val text = process.inputStream.bufferedReader().readText()
        return Pair(process.waitFor(), text)
    }
}
