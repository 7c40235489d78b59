/*
 * Tracks one media entry as a task-level DownloadState built over one or two DownloadItem
 * downloads. The init block chooses the layout: either one item writing straight to mediaInfo.uri,
 * or separate video and audio items writing to uniquely named files in the cache "merge"
 * directory. enqueueAll starts the items. startMerge, which resume and retry call once every item
 * is COMPLETED, either queues the task on MergeQueue (two items) or records size and duration and
 * marks it COMPLETED (one item). onDownloadStatusChanged consumes merge status events, and
 * setState mirrors each state into mediaInfo.status.
 */
package app.download.task

import android.net.Uri
import app.download.DownloadManager
import app.merge.CallHolder
import app.model.MediaInfo
import app.util2.UrlUtils
import com.video.downloader.VideoDownloaderApplication
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One media entry. Separate video and audio streams become two items in the cache "merge" folder
 * and are merged afterwards. Otherwise one item writes straight to mediaInfo.uri.
 */
class DownloadMediaTask(val mediaInfo: MediaInfo, val downloadManager: DownloadManager, val wifiRequired: Boolean) {


    /**
     * Besides setState, init and the FAILED branch of onDownloadStatusChanged assign this field
     * directly, so mediaInfo.status is not written on those paths.
     */
    var state = DownloadState.QUEUED
        private set

    /**
     * The same ItemListener instance is handed to every DownloadItem built in init.
     */
    private val listener = ItemListener(this)

    val items = mutableListOf<DownloadItem>()

    /**
     * These are set only in the two-stream layout and stay empty otherwise, which the size
     * fallback in onDownloadStatusChanged checks.
     */
    private var videoPath = ""
    private var audioPath = ""

    /**
     * Two items exist only in the separate video/audio layout, so this is true exactly when a
     * merge step follows the downloads.
     */
    fun isMultiSource(): Boolean {
        return items.size > 1
    }

    /**
     * A task built from an already downloaded entry has no items, so 0 == 0 and this returns true.
     */
    fun isAllCompleted(): Boolean {
        val count = items.count { ItemState.COMPLETED == it.state }
        return count == items.size
    }

    fun pauseAll() {
        items.forEach { it.pause() }
    }

    /**
     * Only a PAUSED task responds; if every item already finished, only the merge is rerun instead
     * of any download.
     */
    fun resume() {
        if (state == DownloadState.PAUSED) {
            if (isAllCompleted()) {
                startMerge()
            } else {
                setState(DownloadState.RUNNING)
                // Completed items keep their files untouched; only unfinished ones are reset to
                // QUEUED and enqueued again.
                items.forEach { item ->
                    if (ItemState.COMPLETED != item.state) {
                        item.setState(ItemState.QUEUED)
                        item.download.enqueue(item.listener)
                    }
                }
            }
        }
    }

    /**
     * Like resume, but FAILED is also accepted; with all items COMPLETED, the failure came from
     * the merge step, so only the merge restarts.
     */
    fun retry() {
        if (state == DownloadState.PAUSED || state == DownloadState.FAILED) {
            if (isAllCompleted()) {
                startMerge() // 状态是 FAILED，说明 合成 视频失败
            } else {
                setState(DownloadState.RUNNING)
                items.forEach { item ->
                    if (ItemState.COMPLETED != item.state) {
                        item.setState(ItemState.QUEUED)
                        item.download.enqueue(item.listener)
                    }
                }
            }
        }
    }

    /**
     * Pauses the items of a RUNNING or MERGING task. If this task holds the active merge, it
     * reports PAUSED to the merge listener, detaches that listener, cancels CallHolder.activeCall
     * when a session id was assigned, and drops the task from MergeQueue.
     */
    fun stopMerge() {
        if (DownloadState.MERGING == state || DownloadState.RUNNING == state) {
            items.forEach { it.pause() }
            if (DownloadState.MERGING == state) {
                // A MERGING task that is only waiting in MergeQueue.tasks, not current, is left in
                // that list.
                if (MergeQueue.currentTask != null && this == MergeQueue.currentTask) {
                    MergeQueue.currentMerge?.let {
                        val merge = MergeQueue.currentMerge!!
                        merge.listener?.onStatusChanged(StatusEvent(StatusType.PAUSED, merge.outputPath, -1L))
                        it.listener = null
                        if (merge.sessionId >= 0L) {
                            CallHolder.activeCall?.cancel()
                        }
                        MergeQueue.currentMerge = null
                    }
                    MergeQueue.tasks.remove(MergeQueue.currentTask)
                    MergeQueue.currentTask = null
                }
            }
            setState(DownloadState.PAUSED)
        }
    }

    /**
     * Prefers a known mediaInfo.fileSize; otherwise sums item lengths, but one unknown length
     * gives 0 rather than a partial sum, e.g. video 5 MB with audio not yet known yields 0.
     */
    val totalSize: Long
        get() {
            if(mediaInfo.fileSize>0)
                return mediaInfo.fileSize
            var total = 0L
            items.forEach { item ->
                val size = item.totalBytes
                if (size > 0) {
                    total += size
                } else {
                    // Because forEach is inline, this return leaves the getter itself, not just
                    // the lambda.
                    return 0
                }
            }
            return total
        }

    /**
     * Multi-source tasks go to MergeQueue in a coroutine; single-source tasks have no merge, so
     * size and duration are recorded and the task completes directly.
     */
    fun startMerge() {
        if (isMultiSource()) {
            setState(DownloadState.MERGING)
            downloadManager._invokeOnDownloadListener(mediaInfo)
            downloadManager.coroutineScope.launch {
                val task = this@DownloadMediaTask
                // Removing first keeps one entry and moves the task to the tail; remove matches
                // through equals, so by mediaInfo.url.
                MergeQueue.tasks.remove(task)
                MergeQueue.tasks.add(task)
                MergeQueue.processQueue()
            }
        } else {
            // totalSize returns mediaInfo.fileSize when positive, so this only changes an unset
            // size, and it may store 0 when an item length is unknown.
            mediaInfo.fileSize = totalSize
            downloadManager.coroutineScope.launch {
                val duration = downloadManager.getDuration(mediaInfo)
                if (duration > 0) {
                    mediaInfo.duration = duration
                }
                setState(DownloadState.COMPLETED)
            }
        }
    }


    /**
     * Only the COMPLETED transition is reported to handleStatusChange; other states just update
     * the field and mediaInfo.status.
     */
    internal fun setState(state: DownloadState) {
        this.state = state
        // The ordinal is stored, so reordering DownloadState changes the meaning of saved status
        // values.
        mediaInfo.status = state.ordinal
        if (DownloadState.COMPLETED == state) {
            downloadManager.handleStatusChange(mediaInfo, DownloadState.COMPLETED, null)
        }
    }

    /**
     * Single-source tasks return true without deleting anything, since their item wrote to
     * mediaInfo.uri. False comes only from an exception; a delete() that returns false still
     * yields true.
     */
    fun deleteCacheFiles(): Boolean {
        if (isMultiSource()) {
            try {
                val videoFile = File(videoPath)
                if (videoFile.exists()) {
                    videoFile.delete()
                }
                val audioFile = File(audioPath)
                if (audioFile.exists()) {
                    audioFile.delete()
                }
                return true
            } catch (_: Throwable) {

            }
            return false
        }
        return true
    }

    /**
     * Already downloaded entries get no items and start COMPLETED. Separate streams with audio
     * give two items; otherwise one item uses audioUrl when hasAudio is set, else videoUrl.
     */
    init {
        if (mediaInfo.isDownloaded()) {
            this.state = DownloadState.COMPLETED
        } else {
            if (mediaInfo.hasSeparateStreams() && mediaInfo.hasAudio) {
                UrlUtils.getPathName(mediaInfo.videoUrl).let { name ->
                    //视频文件名分段
                    val ctx = VideoDownloaderApplication.getInstance()
                    var base = name
                    var suffix = ""
                    // Splits at the first dot: "clip.v2.mp4" gives base "clip" and suffix
                    // ".v2.mp4"; a name without a dot keeps an empty suffix.
                    val index = name.indexOf(".")
                    if (index >= 0) {
                        base = name.substring(0, index)
                        suffix = name.substring(index)
                    }
                    // externalCacheDir is null when external storage is unavailable, so the
                    // internal cache is used then.
                    val cacheDir = ctx.externalCacheDir ?: ctx.cacheDir
                    val dir = File(cacheDir, "merge")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    var outputFile = File(dir, name)
                    var i = 1
                    // If "a.mp4" exists, the candidates are "a(1).mp4", then "a(2).mp4", until a
                    // free name is found.
                    while (outputFile.exists()) {
                        outputFile = File(dir, "$base($i)${suffix}")
                        i++
                    }
                    // Creating the file reserves the name, so the audio search below in the same
                    // directory cannot pick the same file.
                    outputFile.createNewFile()
                    videoPath = outputFile.absolutePath
                    val item =
                        DownloadItem(mediaInfo.videoUrl, Uri.fromFile(outputFile), wifiRequired, listener)
                    items.add(item)
                }
                // Same naming steps as for the video; an audio name equal to the video file gets a
                // numbered variant.
                UrlUtils.getPathName(mediaInfo.audioUrl).let { name -> //音频文件名分段
                    val ctx = VideoDownloaderApplication.getInstance()
                    var base = name
                    var suffix = ""
                    val index = name.indexOf(".")
                    if (index >= 0) {
                        base = name.substring(0, index)
                        suffix = name.substring(index)
                    }
                    val cacheDir = ctx.externalCacheDir ?: ctx.cacheDir
                    val dir = File(cacheDir, "merge")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    var outputFile = File(dir, name)
                    var i = 1
                    while (outputFile.exists()) {
                        outputFile = File(dir, "$base($i)${suffix}")
                        i++
                    }
                    outputFile.createNewFile()
                    audioPath = outputFile.absolutePath
                    val item = DownloadItem(
                        mediaInfo.audioUrl, Uri.fromFile(outputFile), wifiRequired, listener
                    )
                    items.add(item)
                }
            } else {
                // The single item writes directly to the final mediaInfo.uri, so no cache file or
                // merge is involved.
                val url = if (mediaInfo.hasAudio) mediaInfo.audioUrl else mediaInfo.videoUrl
                val uri = Uri.parse(mediaInfo.uri)
                val item = DownloadItem(url, uri, wifiRequired, listener)
                items.add(item)
            }
        }
    }

    /**
     * Every item is enqueued whatever its state; with no items nothing happens and a downloaded
     * task stays COMPLETED.
     */
    fun enqueueAll() {
        if (items.isNotEmpty()) {
            items.forEach { item ->
                item.download.enqueue(item.listener)
            }
            setState(DownloadState.QUEUED)
        }
    }

    /**
     * Identity is the source URL only, so two tasks for one URL with different outputs count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is DownloadMediaTask) return false
        return mediaInfo.url == other.mediaInfo.url
    }

    /**
     * Only COMPLETED, RUNNING and FAILED events change anything; other statuses are ignored.
     */
    internal fun onDownloadStatusChanged(event: StatusEvent) {
        when (event.status) {
            StatusType.COMPLETED -> {
                downloadManager.coroutineScope.launch {
                    delay(300)
                    // size of the file behind the local uri
                    val context = downloadManager.appContext
                    val uri = Uri.parse(mediaInfo.uri)
                    val scheme = uri.scheme
                    var fileSize: Long
                    // content URIs are sized from the "_size" column, other non-file schemes give
                    // 0, and file or scheme-less URIs use the file length.
                    if (!scheme.isNullOrEmpty() && "file" != scheme) {
                        if ("content" == scheme) {
                            var size: String? = null
                            val cursor = context.contentResolver
                                .query(uri, arrayOf("_size"), null, null, null, null)
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        val columnIndex = cursor.getColumnIndex("_size")
                                        if (!cursor.isNull(columnIndex)) {
                                            size = cursor.getString(columnIndex)
                                        }
                                    }
                                } finally {
                                    cursor.close()
                                }
                            }
                            fileSize = size?.toLong() ?: 0L
                        } else {
                            fileSize = 0L
                        }
                    } else {
                        val path = uri.path
                        fileSize = 0L
                        if (path != null) {
                            val file = File(path)
                            if (file.exists()) {
                                fileSize = file.length()
                            }
                        }
                    }
                    // In the two-stream layout an unknown output size falls back to the cache
                    // files, e.g. 40 MB video plus 3 MB audio gives 43 MB; this must run before
                    // deleteCacheFiles removes them.
                    if (fileSize <= 0 && videoPath.isNotEmpty() && audioPath.isNotEmpty()) {
                        val videoFile = File(videoPath)
                        val audioFile = File(audioPath)
                        if (videoFile.exists() && audioFile.exists()) {
                            fileSize = videoFile.length() + audioFile.length()
                        }
                    }
                    if (fileSize > 0) {
                        mediaInfo.fileSize = fileSize
                    }
                    // A merged duration of zero or less falls back to
                    // downloadManager.getDuration.
                    var duration = event.durationMs
                    // Example: an event durationMs of 0 triggers getDuration, and only a positive
                    // result is stored.
                    if (duration <= 0) {
                        duration = downloadManager.getDuration(mediaInfo)
                    }
                    if (duration > 0) {
                        mediaInfo.duration = duration
                    }
                    // Completion is recorded first, then the cache files are removed, then
                    // MergeQueue moves on.
                    setState(DownloadState.COMPLETED)
                    deleteCacheFiles()
                    MergeQueue.processQueue()
                }
            }

            StatusType.RUNNING -> {
                downloadManager._invokeOnDownloadListener(mediaInfo)
            }

            StatusType.FAILED -> {//合成视频是否失败
                // The error text defaults to "error_merge_failed" when the event carries none, and
                // the queue is processed again afterwards.
                state = DownloadState.FAILED
                downloadManager.handleStatusChange(mediaInfo, state, event.error?:"error_merge_failed")
                downloadManager.coroutineScope.launch {
                    MergeQueue.processQueue()
                }
            }

            else -> {}
        }
    }
}
