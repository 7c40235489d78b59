/*
 * Builds each shared fixture on first read and keeps it for the JVM: reading facebook or twitter
 * first builds mediaDir, whose ffmpeg runs must all succeed before any server exists. settle then
 * lets tests wait on work those servers and background threads finish.
 */
package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import standin.FacebookPageServer
import standin.TwitterApiServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Shared by the tests: a media folder made once per JVM with the machine's ffmpeg, the stand-in
 * servers on 127.0.0.1 serving it, and a way to let background work finish on the main looper.
 */
object StandIns {
    /**
     * clip.mp4 (720p, with sound) + clip.small.mp4 (360p); dash.mp4 (video only) + dash.m4a; note.txt
     * (a post without video).
     */
    val mediaDir: File by lazy {
        val dir = Files.createTempDirectory("media").toFile()
        ffmpeg(dir, "-f lavfi -i testsrc=size=1280x720:duration=2 -f lavfi -i sine=duration=2 -c:v libx264 -pix_fmt yuv420p -c:a aac -shortest clip.mp4")
        ffmpeg(dir, "-f lavfi -i testsrc=size=640x360:duration=2 -c:v libx264 -pix_fmt yuv420p clip.small.mp4")
        ffmpeg(dir, "-f lavfi -i testsrc=size=1280x720:duration=3 -an -c:v libx264 -pix_fmt yuv420p dash.mp4")
        ffmpeg(dir, "-f lavfi -i sine=duration=3 -c:a aac dash.m4a")
        ffmpeg(dir, "-f lavfi -i testsrc=size=320x180 -frames:v 1 clip.jpg")
        File(dir, "clip.txt").writeText("A clip with sound")
        File(dir, "note.txt").writeText("Just words")
        dir
    }

    val facebook: FacebookPageServer by lazy { FacebookPageServer(0, mediaDir) }
    val twitter: TwitterApiServer by lazy { TwitterApiServer(0, mediaDir) }

    private fun ffmpeg(dir: File, args: String) {
        // Arguments split on single spaces, so none may itself contain a space.
        val cmd = listOf("ffmpeg", "-y", "-loglevel", "error") + args.split(' ')
        val process = ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so ffmpeg never stalls on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        // A failure throws out of the lazy block and leaves mediaDir unset, so the next read tries
        // again in a new folder.
        check(process.waitFor() == 0) { "ffmpeg failed: $output" }
    }

    /** Runs the main looper until condition holds (background threads keep working meanwhile). */
    fun settle(timeoutMs: Long = 10_000, condition: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock 50 ms and runs what falls due; the sleep gives real
            // threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        // With the default condition this always returns false after the full timeout.
        return condition()
    }
}
