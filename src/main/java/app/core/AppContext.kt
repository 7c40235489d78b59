/*
 * Hands code that has no Context the application's context, fetched anew on every read.
 */
package app.core

import android.content.Context
import com.video.downloader.VideoDownloaderApplication

object AppContext {
    val instance: Context get() = VideoDownloaderApplication.getAppContext()
}
