/*
 * Defines the merge step events, their listener and session, and the queue that runs them.
 * processQueue takes the head task, sends RUNNING, starts the engine and records the session. The
 * engine's callback writes the result and hops back through callbackExecutor to finish, which
 * clears the current slot and tells the task the outcome. A new merge starts only when
 * processQueue is called again with no current task.
 */
package app.download.task

import android.net.Uri
import app.merge.CallHolder
import com.video.downloader.ffmpeg.FFmpegEngine
import java.io.File
import kotlinx.coroutines.launch

/** A merge step of the current task. For COMPLETED, durationMs is the output's duration. */
class StatusEvent(val status: StatusType, val outputPath: String, val durationMs: Long) {
    /**
     * MergeQueue never sets it, so it stays null here.
     */
    var error: String? = null
}

enum class StatusType {
    COMPLETED, RUNNING, FAILED, PAUSED
}

/** Receives the merge steps of one task. */
fun interface MergeListener {
    fun onStatusChanged(event: StatusEvent)
}

/** The merge in progress: its listener, the engine's output file and the engine session id. */
class MergeSession(var listener: MergeListener?, val outputPath: String) {
    /**
     * Holds -1 until muxAsync returns its session.
     */
    var sessionId: Long = -1L
}

/**
 * Merges the separate video and audio downloads of the queued tasks, one task at a time (all on
 * the main thread): the ffmpeg engine copies both cache files into a temporary mkv, which is then
 * written into the media's uri. The task hears RUNNING, then COMPLETED or FAILED, through
 * onDownloadStatusChanged; the current task stays in tasks until its merge ends.
 */
object MergeQueue {
    /**
     * First in, first out: processQueue always takes the head task.
     */
    val tasks = ArrayList<DownloadMediaTask>()
    var currentTask: DownloadMediaTask? = null
    var currentMerge: MergeSession? = null

    /** Starts the first queued task unless a merge is running. */
    fun processQueue() {
        // At most one merge runs; a call while one is current does nothing.
        if (currentTask != null) {
            return
        }
        val task = tasks.firstOrNull() ?: return
        val downloadManager = task.downloadManager
        val context = downloadManager.appContext
        // Example: key abc gives merge/merge_abc.mkv in the external cache, or in the internal
        // cache when there is no external one.
        val output = File(File(context.externalCacheDir ?: context.cacheDir, "merge"), "merge_" + task.mediaInfo.key + ".mkv")
        val merge = MergeSession(MergeListener { event ->
            task.onDownloadStatusChanged(event)
            // A paused merge leaves the queue: the next task starts.
            if (StatusType.PAUSED == event.status) {
                // Launched rather than called directly, so processQueue runs after this listener
                // returns.
                downloadManager.coroutineScope.launch { processQueue() }
            }
        }, output.absolutePath)
        currentTask = task
        currentMerge = merge
        merge.listener?.onStatusChanged(StatusEvent(StatusType.RUNNING, merge.outputPath, -1L))
        // The first two items are the two inputs, so fewer than two throws. An item uri without a
        // path passes an empty path.
        val inputs = task.items.map { it.uri.path ?: "" }
        val session = FFmpegEngine.muxAsync(inputs[0], inputs[1], output.absolutePath) { session ->
            // On the engine's thread: the result is written into the media's uri there.
            var event = StatusEvent(StatusType.FAILED, merge.outputPath, -1L)
            if (session.isSuccess) {
                // Any error while writing leaves the event FAILED.
                try {
                    val target = Uri.parse(task.mediaInfo.uri)
                    if ("file" == target.scheme) {
                        File(target.path!!).parentFile?.mkdirs()
                    }
                    // Mode w truncates, so an existing file at the target is overwritten.
                    context.contentResolver.openOutputStream(target, "w")!!.use { out ->
                        output.inputStream().use { it.copyTo(out) }
                    }
                    event = StatusEvent(StatusType.COMPLETED, merge.outputPath, session.durationMs)
                } catch (e: Exception) {
                }
            }
            // The temporary mkv is removed on success and failure alike.
            output.delete()
            // finish runs on callbackExecutor, away from the engine's thread.
            downloadManager.callbackExecutor.execute { finish(task, merge, event) }
        }
        merge.sessionId = session.sessionId
        CallHolder.activeCall = session
    }

    /** Ends the merge and tells the task, unless a pause already took it out of the queue. */
    private fun finish(task: DownloadMediaTask, merge: MergeSession, event: StatusEvent) {
        // A null listener returns early, leaving the task in tasks and the current slot untouched.
        val listener = merge.listener ?: return
        // The identity check keeps a late result from clearing a newer merge.
        if (currentMerge === merge) {
            currentMerge = null
            currentTask = null
            CallHolder.activeCall = null
        }
        // Removed even when it is no longer the current task.
        tasks.remove(task)
        listener.onStatusChanged(event)
    }
}
