/*
 * Resets process-wide state before calling the real onCreate, so everything the app sets up starts
 * from cleared fields. The MediaStore provider is registered only after super.onCreate returns.
 * Leftover observers and pending posts are cleared by reflection on LiveData's own fields:
 * observers go through removeObserver, and the pending slot is reset to LiveData's NOT_SET marker.
 */
package com.video.downloader

import android.Manifest
import androidx.appcompat.app.AppCompatDelegate
import android.webkit.CookieManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.impl.WorkManagerImpl
import app.session.LoginSession
import app.settings.AppSettings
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
        // Drops WorkManager's process-wide instance left over from an earlier test.
        WorkManagerImpl.setDelegate(null)
        // Nulls OkDownload's static singleton field, so it is built again for this application.
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // feature-delivery keeps its SplitInstallManager and listener registry (with the receiver
        // it registers) per process.
        for ((name, field) in listOf("zzu" to "zza", "zzx" to "zzc")) {
            Class.forName("com.google.android.play.core.splitinstall.$name").getDeclaredField(field)
                .apply { isAccessible = true }.set(null, null)
        }
        // The same reset for the app's own split provider.
        SplitProvider.instance = null
        // AppCompat keeps the delegates of every live activity (earlier tests' too) and the night
        // mode a launch sets: a night mode change would recreate those earlier activities.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        // The app's process-wide LiveData keep the observers of earlier tests' screens, and a value
        // posted just before a test ended stays pending and holds back every later post.
        for (data in listOf<LiveData<*>>(AppSettings.urlToCheck, LoginSession.loginStatus)) clear(data)
        // Cookies are removed and the session is marked logged out, so login state starts empty in
        // every test.
        CookieManager.getInstance().removeAllCookies(null)
        LoginSession.loginStatus.value = false
        // Only these two permissions are granted.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Free and available space is 1,000,000 blocks, which at Robolectric's 4096-byte block
        // size gives the stated space.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        super.onCreate()
        // Registered under the media authority that MediaStore content URIs use.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    private fun clear(data: LiveData<*>) {
        val type = LiveData::class.java
        @Suppress("UNCHECKED_CAST")
        val observers = type.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as Iterable<Map.Entry<Observer<Any?>, Any>>
        // The observer keys are copied into a list first, because removeObserver changes the map
        // being iterated.
        observers.map { it.key }.forEach { (data as LiveData<Any?>).removeObserver(it) }
        val notSet = type.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        // postValue only schedules a dispatch while the pending slot holds NOT_SET, so resetting
        // it lets later posts get through.
        type.getDeclaredField("mPendingData").apply { isAccessible = true }.set(data, notSet)
    }
}
