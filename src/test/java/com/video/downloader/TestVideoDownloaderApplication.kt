package com.video.downloader

import androidx.appcompat.app.AppCompatDelegate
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
        // feature-delivery keeps its SplitInstallManager and listener registry (with the receiver
        // it registers) per process.
        for ((name, field) in listOf("zzu" to "zza", "zzx" to "zzc")) {
            Class.forName("com.google.android.play.core.splitinstall.$name").getDeclaredField(field)
                .apply { isAccessible = true }.set(null, null)
        }
        SplitProvider.instance = null
        // AppCompat keeps the delegates of every live activity (earlier tests' too) and the night
        // mode a launch sets: a night mode change would recreate those earlier activities.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        super.onCreate()
    }
}
