package com.video.downloader

import androidx.work.impl.WorkManagerImpl
import com.liulishuo.okdownload.OkDownload
import com.video.downloader.dynamic.SplitProvider

/**
 * Robolectric starts this in place of the app's Application for every test (Test + its name). One
 * JVM runs many tests, so the library singletons the Application sets up once per process are
 * cleared first.
 */
class TestVideoDownloaderApplication : VideoDownloaderApplication() {
    override fun onCreate() {
        WorkManagerImpl.setDelegate(null)
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // The split provider, Play feature-delivery's split install manager and its listener registry
        // (whose receiver was registered in an earlier test's application)
        SplitProvider.instance = null
        for ((name, field) in listOf("zzu" to "zza", "zzx" to "zzc")) {
            Class.forName("com.google.android.play.core.splitinstall.$name").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        super.onCreate()
    }
}
