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
        // MainActivity keeps one provider per process; its listener belongs to the old application.
        SplitProvider.instance = null
        super.onCreate()
    }
}
