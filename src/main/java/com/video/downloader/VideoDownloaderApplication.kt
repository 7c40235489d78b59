/*
 * Process-wide setup: onCreate builds the shared objects in order, and the companion keeps the
 * instance so other classes can reach them. getInstance and getAppContext throw until onCreate has
 * run.
 */
package com.video.downloader

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import app.download.AppExecutors
import app.download.DownloadManager
import com.liulishuo.okdownload.OkDownload
import com.video.downloader.ads.AdsManager
import com.video.downloader.data.AppDatabase
import com.video.downloader.noti5.Noti5Manager
import database.MediaInfoDao
import stats.AdConfig
import java.util.concurrent.Executors

/**
 * Builds what the screens share: the database, the executors, the download manager and the
 * notification channel.
 */
open class VideoDownloaderApplication : Application() {
    lateinit var appExecutors: AppExecutors
    lateinit var downloadManager: DownloadManager

    override fun onCreate() {
        super.onCreate()
        // Set first so that code run by the later steps can already call getInstance.
        instance = this
        AdConfig.preferences = getSharedPreferences("app_analytics", MODE_PRIVATE)
        // The library's own provider is not merged into this manifest. A singleton set before
        // (another Application in the same process, as in tests) is kept.
        try {
            OkDownload.setSingletonInstance(OkDownload.Builder(this).build())
        } catch (e: IllegalArgumentException) {
        }
        // Work runs on a single thread, so workers execute one at a time.
        WorkManager.initialize(
            this,
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        )
        appExecutors = AppExecutors()
        // allowMainThreadQueries lets queries run on the main thread, where Room would otherwise
        // throw.
        val database = Room.databaseBuilder(this, AppDatabase::class.java, "video_downloader.db")
            .allowMainThreadQueries()
            .build()
        AppDatabase.instance = database
        // The download manager needs the database and the executors, so it is built after them.
        downloadManager = DownloadManager(this, database, appExecutors)
        Noti5Manager(this)
        // AdsManager gets callbacks for every activity created after this call.
        registerActivityLifecycleCallbacks(AdsManager)
    }

    /**
     * Valid only after onCreate, since downloadManager is lateinit.
     */
    fun mediaDao(): MediaInfoDao = downloadManager.database.mediaInfoDao()

    companion object {
        private lateinit var instance: VideoDownloaderApplication

        @JvmStatic
        fun getInstance(): VideoDownloaderApplication = instance

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext
    }
}
