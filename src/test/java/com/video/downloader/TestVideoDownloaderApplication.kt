package com.video.downloader

import android.Manifest
import androidx.work.impl.WorkManagerImpl
import com.liulishuo.okdownload.OkDownload
import com.video.downloader.dynamic.SplitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import testsupport.MediaStoreStandIn

/**
 * Robolectric starts this in place of the app's Application for every test (Test + its name). One
 * JVM runs many tests, so the library singletons the Application sets up once per process are
 * cleared first. As on a device, the manifest's normal permissions are granted, storage has free
 * space (4 GB), and the MediaStore stand-in takes the downloads' content URIs.
 */
class TestVideoDownloaderApplication : VideoDownloaderApplication() {
    override fun onCreate() {
        WorkManagerImpl.setDelegate(null)
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // MainActivity keeps one provider per process; its listener belongs to the old application.
        SplitProvider.instance = null
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        super.onCreate()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }
}
