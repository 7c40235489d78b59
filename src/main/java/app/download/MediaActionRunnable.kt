/*
 * Carries either a share or a detail-sheet lookup in one Runnable. The public constructors fix
 * kind and the order of the three untyped arguments, and run casts them back according to kind.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.webkit.MimeTypeMap
import app.dialog.MediaInfoDetailSheet
import app.model.MediaInfo

/**
 * The constructor used decides the body. (media, context, manager): shares the media's file. A
 * content uri is shared as it is; a file is first scanned into the media store and its content uri
 * is shared (the file uri when the scan gives none). The chooser starts on the main thread.
 * (sheet, manager, key): once the library is loaded, puts the media stored under key into the
 * detail sheet.
 */
class MediaActionRunnable private constructor(
    private val kind: Int,
    private val first: Any,
    private val second: Any,
    private val third: Any
) : Runnable {

    constructor(mediaInfo: MediaInfo, context: Context, downloadManager: DownloadManager) : this(0, mediaInfo, context, downloadManager)

    constructor(sheet: MediaInfoDetailSheet, downloadManager: DownloadManager, key: String) : this(1, sheet, downloadManager, key)

    override fun run() {
        if (kind == 1) {
            val sheet = first as MediaInfoDetailSheet
            val downloadManager = second as DownloadManager
            // Waiting on initTask keeps findMediaInfo from searching a library that has not
            // finished loading.
            downloadManager.initTask.task.addOnCompleteListener {
                sheet.mediaInfoLiveData.value = downloadManager.findMediaInfo(third as String)
            }
            return
        }
        val mediaInfo = first as MediaInfo
        val context = second as Context
        val downloadManager = third as DownloadManager
        val uri = Uri.parse(mediaInfo.uri)
        val extension = MimeTypeMap.getFileExtensionFromUrl(mediaInfo.title)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "video/*"
        if (DownloadManager.isFileScheme(uri)) {
            // The scanner calls back on a thread of its own. A null scannedUri means no content
            // uri came back, and the file uri is shared instead.
            MediaScannerConnection.scanFile(context, arrayOf(uri.path), arrayOf(mimeType)) { _, scannedUri ->
                share(context, downloadManager, scannedUri ?: uri, mimeType)
            }
        } else {
            share(context, downloadManager, uri, mimeType)
        }
    }

    private fun share(context: Context, downloadManager: DownloadManager, uri: Uri, mimeType: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed because context need not be an Activity; the read grant lets the
        // chosen app open a content uri.
        val chooser = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Started through callbackExecutor because share may be called from the scanner's thread.
        downloadManager.callbackExecutor.execute { context.startActivity(chooser) }
    }
}
