/*
 * Coordinates media downloads: it names each item, reserves its output location in MediaStore or
 * as a plain file, stores the row in the database and runs a DownloadMediaTask per item. Tasks
 * live in taskMap under the media key, and mediaListLiveData holds the list the UI observes.
 * startDownload is the entry point: it inserts or updates the row first, and startTask runs only
 * after the database listener or update callback fires on callbackExecutor. Task state changes
 * come back through handleStatusChange, which writes the status, raises notifications and clears
 * finished tasks. Keys not yet completed are kept in the "download_pref" preferences so they
 * survive a restart, and the resumed MainActivity is tracked through the activity lifecycle
 * callbacks.
 */
package app.download

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import stats.AdConfig
import app.download.task.DownloadMediaTask
import app.download.task.DownloadState
import app.listener.MediaInfosUpdateListener
import app.model.MediaInfo
import app.util.DelayedInterstitialLoadTask
import app.util2.NetworkUtils
import app.util2.ResourceUtils
import app.util2.UrlUtils
import com.all.social.video.downloader.R
import com.google.android.gms.tasks.TaskCompletionSource
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.data.AppDatabase
import com.video.downloader.noti5.Noti5Manager
import com.video.downloader.noti5.RetryBroadcastReceiver
import com.video.downloader.work.DownloadWork
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Registers itself for activity lifecycle callbacks in init, so one instance per Application is
 * expected; the companion's instance field is the shared handle.
 */
class DownloadManager(application: Application, database: AppDatabase, executors: AppExecutors) : Application.ActivityLifecycleCallbacks {
    val appContext: Application
    /**
     * Room-style DAO access; each DAO call returns a future, and its listeners are run on
     * callbackExecutor.
     */
    @JvmField val database: AppDatabase
    var prefs: SharedPreferences
    /**
     * Every stored media row, filled after the getAll query in init completes; findMediaInfo
     * searches only this list.
     */
    @JvmField val allMediaLiveData: MutableLiveData<ArrayList<MediaInfo>> = MutableLiveData<ArrayList<MediaInfo>>(ArrayList<MediaInfo>())
    /**
     * The list the UI shows. startTask and removeMedia change the ArrayList in place and then set
     * the same reference again, so observers are notified even though the object is unchanged.
     */
    @JvmField var mediaListLiveData: MutableLiveData<ArrayList<MediaInfo>> = MutableLiveData<ArrayList<MediaInfo>>(ArrayList<MediaInfo>())
    /**
     * Live download tasks keyed by MediaInfo.key. Entries are added by startTask and removed on
     * completion or by removeMedia; a failed task stays here so a retry can reuse it.
     */
    @JvmField val taskMap: HashMap<String, DownloadMediaTask> = HashMap<String, DownloadMediaTask>()
    val taskExecutor: Executor
    val ioExecutor: Executor
    /**
     * The dispatcher's executor. DAO listeners and completion callbacks run here, so LiveData
     * setValue calls made from them are on the dispatcher's thread.
     */
    @JvmField val callbackExecutor: Executor
    val coroutineScope: CoroutineScope
    var onCompleteListener: ((MediaInfo) -> Unit)? = null
    val timestampMap: HashMap<String, Long> = HashMap<String, Long>()
    val initTask: TaskCompletionSource<Boolean> = TaskCompletionSource<Boolean>()
    val isProcessing: AtomicBoolean = AtomicBoolean(false)
    /**
     * Absolute path of the download folder, used for file Uris and for the DATA column before
     * Android Q.
     */
    var fullDownloadDir: String = ""
    /**
     * Download folder relative to the shared storage root, such as Download/<app folder name>;
     * used as RELATIVE_PATH on Android Q and above.
     */
    var relativeDownloadDir: String = ""
    /**
     * Set only while a MainActivity is resumed and cleared when it stops; handleStatusChange
     * checks it before dropping a finished key from pendingKeys.
     */
    var currentActivity: MainActivity? = null
    /**
     * Keys of downloads that were started and not yet cleared. The list is mirrored to the
     * "pending_download" string set by savePendingKeys.
     */
    val pendingKeys: ArrayList<String> = ArrayList<String>()

    init {
        this.appContext = application
        this.coroutineScope = CoroutineScope(executors.dispatcher)
        this.database = database
        this.taskExecutor = executors.taskExecutor
        this.ioExecutor = executors.ioExecutor
        this.callbackExecutor = executors.dispatcher.executor
        // Private preferences that hold only the pending key set; user settings are read from the
        // default shared preferences instead.
        this.prefs = application.getSharedPreferences("download_pref", Context.MODE_PRIVATE)

        // Calculate paths
        relativeDownloadDir = Environment.DIRECTORY_DOWNLOADS + File.separator + application.getString(R.string.default_download_dir)
        // Built from the legacy external storage root, so this path is meaningful mainly before
        // scoped storage; on Q and above the relative path is what MediaStore uses.
        fullDownloadDir = Environment.getExternalStorageDirectory().absolutePath + File.separator + relativeDownloadDir

        // Loads every stored row asynchronously. The listener runs on callbackExecutor once the
        // future completes, so allMediaLiveData stays empty until then.
        val allMediaFuture = database.mediaInfoDao().getAll()
        allMediaFuture.addListener(DelayedInterstitialLoadTask(allMediaFuture, this), this.callbackExecutor)
        application.registerActivityLifecycleCallbacks(this)

        pendingKeys.clear()
        // The default empty set means the !! below cannot fail on a first run. The set is copied
        // into a list so the preference's own set is never modified.
        val stringSet: MutableSet<String>? = prefs.getStringSet("pending_download", emptySet<String>())
        val strings = stringSet!!.toList()
        pendingKeys.addAll(strings)
    }

    /**
     * Only fills in a title when it is empty, so titles that are already set are never changed.
     */
    fun generateFileName(mediaInfo: MediaInfo) {
        if (mediaInfo.title.isEmpty()) {
            val now = Date()
            // Both formats use the default locale, and the date and time come from the same Date,
            // so they describe one instant.
            val dateFormat = SimpleDateFormat("yyyyMMdd")
            val timeFormat = SimpleDateFormat("HHmmss")

            // The audio URL wins when present, so an audio-plus-video item takes its extension
            // from the audio stream unless the mkv rule below applies.
            val url = if (mediaInfo.audioUrl.isNotEmpty()) mediaInfo.audioUrl else mediaInfo.videoUrl
            val urlExtension = UrlUtils.getFileExtension(url)
            // Separate audio and video streams are stored together in a Matroska container
            val extension = if (mediaInfo.audioUrl.isNotEmpty() && mediaInfo.videoUrl.isNotEmpty()) "mkv" else urlExtension

            // For example, type "video" with both URLs set gives "video_<yyyyMMdd>_<HHmmss>.mkv".
            // With only a video URL, the extension UrlUtils returns for that URL is used.
            val fileName = mediaInfo.type + "_" + dateFormat.format(now) + "_" + timeFormat.format(now) + "." + extension
            mediaInfo.title = fileName
        }
    }

    /**
     * While a task exists, this sums the bytes of all its items, so a two-stream download reports
     * audio plus video. Without a task it falls back to the stored file size.
     */
    public fun getDownloadedBytes(mediaInfo: MediaInfo): Long {
        val downloadTask = getDownloadTask(mediaInfo)
        if (downloadTask != null) {
            var totalBytes = 0L
            for (download in downloadTask.items) {
                totalBytes += download.downloadedBytes
            }
            return totalBytes
        } else {
            return mediaInfo.fileSize
        }
    }

    /**
     * Same fallback rule as getDownloadedBytes: the live task's total while one exists, the stored
     * size otherwise.
     */
    public fun getFileSize(mediaInfo: MediaInfo): Long {
        val downloadTask = getDownloadTask(mediaInfo)
        return if (downloadTask != null) downloadTask.totalSize else mediaInfo.fileSize
    }

    /**
     * Linear search by key over the full media list; it returns null both when no row matches and
     * when the list has no value.
     */
    public fun findMediaInfo(key: String): MediaInfo? {
        val mediaList = this.allMediaLiveData.value ?: return null
        for (mediaInfo in mediaList) {
            if (mediaInfo.key == key) {
                return mediaInfo
            }
        }
        return null
    }

    public fun getDownloadTask(mediaInfo: MediaInfo): DownloadMediaTask? {
        return this.taskMap.get(mediaInfo.key)
    }

    /**
     * A live task's state takes precedence over the stored row, so a row marked downloaded but
     * being downloaded again reports the task's state.
     */
    public fun isDownloadCompleted(mediaInfo: MediaInfo): Boolean {
        val downloadTask = getDownloadTask(mediaInfo)
        if (downloadTask != null) {
            return DownloadState.COMPLETED == downloadTask.state
        }
        return mediaInfo.isDownloaded()
    }

    /**
     * Always false without a live task, including for finished downloads, whose task is removed
     * from taskMap on completion.
     */
    public fun isPaused(mediaInfo: MediaInfo): Boolean {
        val downloadTask = getDownloadTask(mediaInfo)
        return downloadTask != null && DownloadState.PAUSED == downloadTask.state
    }

    // True when the Wi-Fi-only preference is on and the device is connected over mobile data
    public fun isWifiOnlyOnMobileData(context: Context): Boolean {
        // The preference defaults to true, so Wi-Fi-only applies until the user turns it off.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean("pref_download_with_wifi_only", true)) {
            // No connection counts as "not on mobile data", so callers do not treat an offline
            // device as blocked by this rule.
            if (!NetworkUtils.isConnected(context)) {
                return false
            }
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            var isMobile = false
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Three paths by API level: NetworkCapabilities transports on Q and above, the
                    // active NetworkInfo type on M to P, and a direct query of the mobile network
                    // before M.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val n = cm.activeNetwork
                        val nc = if (n != null) cm.getNetworkCapabilities(n) else null
                        isMobile = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    } else {
                        val networkInfo = cm.activeNetworkInfo
                        isMobile = networkInfo != null && networkInfo.isConnectedOrConnecting && networkInfo.type == ConnectivityManager.TYPE_MOBILE
                    }
                } else {
                    val networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    isMobile = networkInfo != null && networkInfo.isConnectedOrConnecting
                }
            }
            return isMobile
        }
        return false
    }

    /**
     * Returns a MediaStore Uri on Android Q and above, or when auto-add-to-gallery is on;
     * otherwise it returns a plain file Uri in fullDownloadDir. Null means every MediaStore insert
     * failed, and startDownload then stops without saving or starting anything.
     */
    fun createMediaUri(mediaInfo: MediaInfo): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("pref_auto_add_to_gallery", false)) {
            val resolver = appContext.contentResolver
            val fileName = mediaInfo.title
            val extension = MimeTypeMap.getFileExtensionFromUrl(fileName)
            // Only an item with audio and no video is filed as audio; video-only and
            // audio-plus-video items both go to the video or downloads collections.
            val isAudioOnly = !(mediaInfo.hasVideo) && mediaInfo.hasAudio

            var mimeType = if (isAudioOnly) {
                // MimeTypeMap maps mp4 to a video type, so an audio-only mp4 is labelled audio/mp4
                // directly. For example, "song.mp4" becomes audio/mp4, while "song.m4a" goes
                // through the map.
                if ("mp4".equals(extension, ignoreCase = true)) {
                    "audio/" + extension
                } else {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "audio/" + extension
                }
            } else {
                // When the map has no type for the extension, the type is built by hand;
                // "clip.mkv" with no mapping would become video/mkv.
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "video/" + extension
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }

            var uri: Uri? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and above, every item goes to the Downloads collection whatever its type,
                // placed by RELATIVE_PATH rather than by an absolute path.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "" + relativeDownloadDir)
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                try {
                    // Insert failures are swallowed so that the second collection Uri can be
                    // tried; if both fail, uri stays null.
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                } catch (e: Exception) {
                }
                if (uri == null) {
                    try {
                        uri = resolver.insert(MediaStore.Downloads.getContentUri("external"), values)
                    } catch (e: Exception) {
                    }
                }
            } else {
                // Before Q the absolute file path is written to DATA, and DATE_ADDED is in
                // seconds, hence the division by 1000.
                values.put(MediaStore.MediaColumns.DATA, fullDownloadDir + File.separator + fileName)
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                if (isAudioOnly) {
                    try {
                        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                    } catch (e: Exception) {
                    }
                    if (uri == null) {
                        try {
                            // The "external_primary" volume is tried as a fallback when the
                            // default external collection insert returns null or throws.
                            uri = resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)
                        } catch (e: Exception) {
                        }
                    }
                } else {
                    try {
                        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    } catch (e: Exception) {
                    }
                    if (uri == null) {
                        try {
                            uri = resolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), values)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            return uri
        }
        // Reached only below Q with gallery adding off; the file itself is created later by
        // whatever writes to this Uri.
        return Uri.fromFile(File(fullDownloadDir, mediaInfo.title))
    }

    /**
     * Deletes a plain file for file Uris and goes through the ContentResolver for MediaStore Uris.
     * Every error, including an unparsable Uri, is ignored.
     */
    public fun deleteMedia(mediaInfo: MediaInfo) {
        try {
            val uri = Uri.parse(mediaInfo.uri)
            if (isFileScheme(uri)) {
                val file = File(uri.path)
                if (file.exists()) {
                    file.delete()
                }
            } else {
                VideoDownloaderApplication.getInstance().contentResolver.delete(uri, null, null)
            }
        } catch (th: Throwable) {
        }
    }

    /**
     * Reads the duration in milliseconds from the file's metadata. A missing duration or any read
     * error gives 0.
     */
    fun getDuration(mediaInfo: MediaInfo): Long {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(VideoDownloaderApplication.getInstance(), Uri.parse(mediaInfo.uri))
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            mmr.release()
            return duration!!.toLong()
        } catch (e: Exception) {
            mmr.release()
        }
        return 0L
    }

    /**
     * A file Uri gives its path directly. A content Uri is resolved through the DATA column, and
     * any failure, including an empty cursor that leaves result null, returns an empty string.
     */
    public fun getFilePath(mediaInfo: MediaInfo): String {
        var result: kotlin.String? = null
        try {
            val uri = Uri.parse(mediaInfo.uri)
            if (isFileScheme(uri)) {
                return uri.path!!
            }
            val projection = arrayOf<String>(MediaStore.MediaColumns.DATA)
            val cursor = VideoDownloaderApplication.getInstance().getContentResolver().query(uri, projection, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    result = cursor.getString(columnIndex)
                }
                cursor.close()
            }
            return result!!
        } catch (e: Exception) {
            return ""
        }
    }

    public fun getMediaUrl(mediaInfo: MediaInfo): String {
        return mediaInfo.uri
    }

    /**
     * Drops the live task, removes the first list entry that equals mediaInfo, and deletes the
     * database row. The UI list is updated at once, while the delete completes asynchronously with
     * its listener on callbackExecutor.
     */
    public fun removeMedia(mediaInfo: MediaInfo) {
        this.taskMap.remove(mediaInfo.key)
        val mediaList = this.mediaListLiveData.value
        var removeIndex = -1
        if (mediaList != null) {
            var i = 0
            // Finds the index of the first equal element, or -1 when none matches, such as an item
            // that was never started in this session.
            while (true) {
                if (i >= mediaList.size) {
                    i = -1
                    break
                } else if (mediaList.get(i) == mediaInfo) {
                    break
                } else {
                    i++
                }
            }
            removeIndex = i
        }
        if (removeIndex >= 0) {
            this.mediaListLiveData.value?.removeAt(removeIndex)
            // Setting the same list reference again makes LiveData notify its observers of the
            // in-place removal.
            this.mediaListLiveData.value = this.mediaListLiveData.value
        }
        val remove = this.database.mediaInfoDao().delete(listOf(mediaInfo))
        remove.addListener(MediaCallbackRunnable(this, mediaInfo, 1), this.callbackExecutor)
    }

    /**
     * Without a live task this returns 100, because finished downloads have their task removed.
     * Multi-source tasks report a damped value that stays below 100 until completion.
     */
    public fun getProgress(mediaInfo: MediaInfo): Int {
        val downloadTask = getDownloadTask(mediaInfo)
        if (downloadTask == null) {
            return 100
        }
        // Any item that is not resumable or has an unknown size makes the whole multi-source
        // progress 0, since no reliable total exists.
        if (downloadTask.isMultiSource()) {
            var totalDownloaded = 0L
            var totalSize = 0L
            var allHaveSizes = true
            for (download in downloadTask.items) {
                val itemTotalBytes = download.totalBytes
                if (download.isResumable && itemTotalBytes > 0L) {
                    totalDownloaded += download.downloadedBytes
                    totalSize += itemTotalBytes
                } else {
                    allHaveSizes = false
                    break
                }
            }
            if (allHaveSizes && totalSize > 0L) {
                val factor: Float
                // Larger downloads are damped less. For example, 60,000,000 of 120,000,000 bytes
                // gives 50, which times 0.93 is 46.5 and is truncated to 46. Below 30,000,000
                // bytes the factor is 0.75.
                factor = if (totalSize >= 150000000L) {
                    0.98f
                } else if (totalSize >= 100000000L) {
                    0.93f
                } else if (totalSize >= 50000000L) {
                    0.86f
                } else if (totalSize >= 30000000L) {
                    0.8f
                } else {
                    0.75f
                }
                val actualProgress = (totalDownloaded * 100.0f / totalSize).toInt()
                val adjustedProgress = (actualProgress * factor).toInt()
                // Capped at 99 so a multi-source download never shows complete before its task
                // reports COMPLETED.
                return Math.min(adjustedProgress, 99)
            }
            return 0
        } else if (downloadTask.items.isEmpty()) {
            return 100
        } else {
            val singleTask = downloadTask.items.first()
            if (singleTask.isResumable) {
                var progress = 0
                // Both counts must be positive; for example, 25 of 100 bytes gives 25, and an
                // unknown total stays at 0.
                if (singleTask.downloadedBytes > 0 && singleTask.totalBytes > 0) {
                    progress = (singleTask.downloadedBytes * 100.0f / singleTask.totalBytes).toInt()
                }
                return Math.min(progress, 100)
            } else {
                return 0
            }
        }
    }

    /**
     * Schedules a DownloadWork run that carries only the media key. The UNMETERED constraint holds
     * it until an unmetered network such as Wi-Fi is available.
     */
    fun enqueueWork(mediaInfo: MediaInfo) {
        val workManager = WorkManager.getInstance(this.appContext)
        val key = mediaInfo.key
        val workName = "download_" + key
        val inputData = Data.Builder().putString("key", key).build()
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
        val workRequest = OneTimeWorkRequest.Builder(DownloadWork::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .addTag(workName)
            .build()

        // KEEP means an existing unfinished work with the same "download_<key>" name is left in
        // place and this request is dropped, so repeated calls do not stack.
        workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, workRequest)
    }

    /**
     * Does nothing when no task exists for the key. When the task requires Wi-Fi and mobile data is
     * allowed now, the old task is paused. A fresh one is then built by startTask with wifiRequired
     * false, and startTask puts the media back at the head of the list.
     */
    public fun resumeDownload(mediaInfo: MediaInfo, allowMobileData: Boolean) {
        val downloadTask = this.taskMap.get(mediaInfo.key)
        if (downloadTask != null) {
            if (downloadTask.wifiRequired && allowMobileData) {
                downloadTask.pauseAll()
                // Removing the entry first lets startTask put it back at the head instead of
                // leaving a copy where it was.
                this.mediaListLiveData.value?.remove(mediaInfo)
                startTask(mediaInfo, allowMobileData)
            } else {
                downloadTask.retry()
            }
        }
    }

    /**
     * Runs off the main thread on ioExecutor; the runnable receives the caller's context.
     */
    public fun shareMedia(context: Context, mediaInfo: MediaInfo) {
        val executor = this.ioExecutor
        val runnable = MediaActionRunnable(mediaInfo, context, this)
        executor.execute(runnable)
    }

    /**
     * The key is recorded and saved before anything else, so it stays pending even if the URI or
     * database steps below stop early.
     */
    public fun startDownload(mediaInfo: MediaInfo, allowMobileData: Boolean) {
        if (!pendingKeys.contains(mediaInfo.key)) {
            pendingKeys.add(mediaInfo.key)
            savePendingKeys()
        }
        val findMediaInfo = this.findMediaInfo(mediaInfo.key)
        // A new item is named, given an output Uri and inserted. The task starts from
        // StartDownloadListener once the insert future completes, not here.
        if (findMediaInfo == null) {
            this.generateFileName(mediaInfo)
            val createMediaUri = this.createMediaUri(mediaInfo)
            if (createMediaUri != null) {
                mediaInfo.uri = createMediaUri.toString()
                mediaInfo.timestamp = System.currentTimeMillis()
                val insert = this.database.mediaInfoDao().insert(listOf(mediaInfo))
                insert.addListener(StartDownloadListener(insert, this, mediaInfo, allowMobileData), this.callbackExecutor)
            }
        } else {
            // Known media with a live task are resumed (also after a failure, such as the Wi-Fi-only
            // block that the "download" work retries). Otherwise a task is started, but when a
            // URI must be created first, the task starts only after the row update reports at
            // least one affected row.
            val downloadTask = this.taskMap.get(findMediaInfo.key)
            if (downloadTask != null) {
                downloadTask.retry()
            } else {
                this.generateFileName(mediaInfo)
                // An empty uri means no output location was ever reserved. An existing uri is
                // reused so the task writes to the same place as before.
                if (mediaInfo.uri.isEmpty()) {
                    val createMediaUri = this.createMediaUri(mediaInfo)
                    if (createMediaUri != null) {
                        mediaInfo.uri = createMediaUri.toString()
                        updateMediaInfos(listOf(mediaInfo), { rowsAffected: Int ->
                            if (rowsAffected > 0) {
                                startTask(mediaInfo, allowMobileData)
                            }
                        })
                    }
                } else {
                    startTask(mediaInfo, allowMobileData)
                }
            }
        }
    }

    /**
     * wifiRequired is read from "pref_download_with_wifi_only" (default true) and forced to false by
     * allowMobileData. The new task goes to index 0, so the newest entry comes first. Any earlier
     * task stored under the same key is replaced in taskMap.
     */
    fun startTask(mediaInfo: MediaInfo, allowMobileData: Boolean) {
        // Falls back to a fresh list when the LiveData has no value, and that list becomes the
        // value below.
        var mediaList: ArrayList<MediaInfo>? = this.mediaListLiveData.value
        if (mediaList == null) {
            mediaList = ArrayList<MediaInfo>()
        }
        val application = VideoDownloaderApplication.getInstance()
        var wifiRequired = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("pref_download_with_wifi_only", true)
        if (allowMobileData) {
            wifiRequired = false
        }
        // The task is created and its items enqueued before the list and map are updated. Both
        // updates happen on the calling thread through setValue, so callers must be on the main
        // thread.
        val task = DownloadMediaTask(mediaInfo, this, wifiRequired)
        task.enqueueAll()
        // Removing first keeps one list entry per media, even when the same item is started again.
        mediaList.remove(mediaInfo)
        mediaList.add(0, mediaInfo)
        this.mediaListLiveData.value = mediaList
        this.taskMap.put(mediaInfo.key, task)
    }

    /**
     * The update future's listener runs on callbackExecutor. The optional callback is handed to
     * MediaInfosUpdateListener, and startDownload relies on it to start the task only after a
     * successful update.
     */
    fun updateMediaInfos(mediaInfos: List<MediaInfo>, onDatabaseComplete: ((rowsAffected: Int) -> Unit)?) {
        val update = this.database.mediaInfoDao().update(mediaInfos)
        update.addListener(MediaInfosUpdateListener(update, mediaInfos, this, onDatabaseComplete), this.callbackExecutor)
    }

    /**
     * Skipped entirely when no completion listener is set. Otherwise the callback runs on
     * callbackExecutor (main thread), where Home edits its list.
     */
    fun notifyListener(mediaInfo: MediaInfo) {
        if (this.onCompleteListener != null) {
            this.callbackExecutor.execute(MediaCallbackRunnable(this, mediaInfo, 0))
        }
    }

    /**
     * Sets the Home list again so its observers redraw the row of mediaInfo (progress, state).
     * Callable from any thread.
     */
    fun _invokeOnDownloadListener(mediaInfo: MediaInfo) {
        this.mediaListLiveData.postValue(this.mediaListLiveData.value)
    }

    /**
     * Ignored entirely while the UI list has no value. Only COMPLETED and FAILED are handled;
     * other states change nothing here.
     */
    fun handleStatusChange(mediaInfo: MediaInfo, downloadState: DownloadState, errorMessage: String?) {
        if (this.mediaListLiveData.value != null) {
            if (DownloadState.COMPLETED == downloadState) {
                // Removing the task first makes getProgress report 100 and the stored row become
                // the source of truth for this item.
                taskMap.remove(mediaInfo.key)
                // The stored status is the enum's ordinal, so reordering DownloadState would
                // change the meaning of rows already saved.
                mediaInfo.status = downloadState.ordinal
                mediaInfo.timestamp = System.currentTimeMillis()
                notifyListener(mediaInfo)
                updateMediaInfos(listOf(mediaInfo), null)
                AdConfig.logEvent("download_link_succeeded", mediaInfo.key, mediaInfo.type, null)
                // The running download count is incremented and saved under "download_count" at
                // once, using an asynchronous apply.
                AdConfig.downloadCount = AdConfig.downloadCount + 1
                AdConfig.preferences.edit().putLong("download_count", AdConfig.downloadCount).apply()
                val noti5Manager = Noti5Manager.instance
                if (noti5Manager != null) {
                    val tag = mediaInfo.key
                    val title = mediaInfo.title
                    val message = appContext.getString(R.string.noti5_download_completed_msg)
                    if (PreferenceManager.getDefaultSharedPreferences(noti5Manager.context).getBoolean("pref_noti5_download", true)) {
                        // A completion notification is shown only when both the general and the
                        // completed-download toggles are on (both default true) and Noti5Manager
                        // reports the app as backgrounded.
                        if (PreferenceManager.getDefaultSharedPreferences(noti5Manager.context).getBoolean("pref_noti5_download_completed", true) && noti5Manager.isBackground.get()) {
                            val intent = Intent(noti5Manager.context, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            // The notification id and the media key are passed as extras, so the
                            // activity opened from the notification can identify it; 1 is the
                            // completion id, and the notify call below uses the same values.
                            intent.putExtra("android.intent.extra.NOTIFICATION_ID", 1)
                            intent.putExtra("android.intent.extra.NOTIFICATION_TAG", tag)
                            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                            val contentIntent = PendingIntent.getActivity(noti5Manager.context, 0, intent, flags)
                            var colorIndex = PreferenceManager.getDefaultSharedPreferences(noti5Manager.context).getInt("pref_theme_color", 0)
                            // A stored theme index outside the color table falls back to 0; for
                            // example, 7 with a five-color table becomes 0.
                            if (colorIndex < 0 || colorIndex >= ResourceUtils.themePrimaryColors.size) {
                                colorIndex = 0
                            }
                            val builder = NotificationCompat.Builder(noti5Manager.context, "DownloadChannel")
                                .setSmallIcon(R.drawable.ic_noti5_download)
                                .setColor(ContextCompat.getColor(noti5Manager.context, ResourceUtils.themePrimaryColors[colorIndex]))
                                .setContentTitle(title)
                                .setContentText(message)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                            // Tagging by media key gives each item its own notification, and a
                            // later completion for the same key replaces it.
                            NotificationManagerCompat.from(noti5Manager.context).notify(tag, 1, builder.build())
                        }
                    }
                }

                // The key is cleared from pendingKeys only while a MainActivity is resumed;
                // otherwise it stays saved as pending.
                if (currentActivity != null) {
                    if (pendingKeys.contains(mediaInfo.key)) {
                        pendingKeys.remove(mediaInfo.key)
                        savePendingKeys()
                    }
                }
            } else if (DownloadState.FAILED == downloadState) {
                // The task stays in taskMap on failure, so a later startDownload or resumeDownload
                // calls retry on it instead of building a new one.
                mediaInfo.status = downloadState.ordinal
                notifyListener(mediaInfo)
                updateMediaInfos(listOf(mediaInfo), null)
                AdConfig.logEvent("download_link_failed", mediaInfo.key, mediaInfo.type, errorMessage)
                // A failure reported as "network_policy_exception" is logged and saved, but no
                // failure notification is shown.
                if ("network_policy_exception" != errorMessage) {
                    val noti5Manager = Noti5Manager.instance
                    if (noti5Manager != null) {
                        val tag = mediaInfo.key
                        val title = mediaInfo.title
                        val message = appContext.getString(R.string.noti5_download_failed_msg)
                        if (PreferenceManager.getDefaultSharedPreferences(noti5Manager.context).getBoolean("pref_noti5_download", true)) {
                            if (PreferenceManager.getDefaultSharedPreferences(noti5Manager.context).getBoolean("pref_noti5_download_failed", true) && noti5Manager.isBackground.get()) {
                                val intent = Intent(noti5Manager.context, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                // Id 2 marks failure notifications, so for one key they do not
                                // replace its completion notification, which uses id 1.
                                intent.putExtra("android.intent.extra.NOTIFICATION_ID", 2)
                                intent.putExtra("android.intent.extra.NOTIFICATION_TAG", tag)
                                val sdkInt = Build.VERSION.SDK_INT
                                val flags = if (sdkInt >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                                val contentIntent = PendingIntent.getActivity(noti5Manager.context, 0, intent, flags)
                                var colorIndex = PreferenceManager.getDefaultSharedPreferences(noti5Manager.context).getInt("pref_theme_color", 0)
                                if (colorIndex < 0 || colorIndex >= ResourceUtils.themePrimaryColors.size) {
                                    colorIndex = 0
                                }
                                // The Retry button sends a broadcast to RetryBroadcastReceiver
                                // with the same id and tag, which lets it find both the media and
                                // the notification.
                                val retryIntent = Intent(noti5Manager.context, RetryBroadcastReceiver::class.java)
                                retryIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 2)
                                retryIntent.putExtra("android.intent.extra.NOTIFICATION_TAG", tag)
                                // FLAG_ONE_SHOT lets the retry broadcast fire only once. The request code is
                                // per media, so each failure's Retry carries its own tag.
                                val retryFlags = if (sdkInt >= Build.VERSION_CODES.M) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                                val retryBroadcast = PendingIntent.getBroadcast(noti5Manager.context, tag.hashCode(), retryIntent, retryFlags)
                                val builder = NotificationCompat.Builder(noti5Manager.context, "DownloadChannel")
                                    .setSmallIcon(R.drawable.ic_noti5_download)
                                    .setColor(ContextCompat.getColor(noti5Manager.context, ResourceUtils.themePrimaryColors[colorIndex]))
                                    .setContentTitle(title)
                                    .setContentText(message)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                val retryLabel = noti5Manager.context.getString(R.string.retry_button_label)
                                builder.addAction(NotificationCompat.Action(R.drawable.ic_refresh, retryLabel, retryBroadcast))
                                NotificationManagerCompat.from(noti5Manager.context).notify(tag, 2, builder.build())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a fresh Set copy of the list, so later changes to pendingKeys do not touch the saved
     * value until this is called again. apply writes asynchronously.
     */
    fun savePendingKeys() {
        val keySet = pendingKeys.toSet()
        prefs.edit().putStringSet("pending_download", keySet).apply()
    }

    companion object {
        /**
         * Volatile so that a value written on one thread is seen by readers on other threads.
         */
        @Volatile
        var instance: DownloadManager? = null

        /**
         * Only the "file" scheme counts; content Uris and Uris with no scheme return false.
         */
        fun isFileScheme(uri: Uri): Boolean {
            return "file" == uri.scheme
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * Only MainActivity is tracked; other activities leave currentActivity unchanged.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) {
            currentActivity = activity
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Cleared on stop rather than on pause, so the activity counts as current while it is partly
     * visible.
     */
    override fun onActivityStopped(activity: Activity) {
        if (activity is MainActivity) {
            currentActivity = null
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
