/*
 * Tracks whether the whole app process is in the background and sets up the download notification
 * channel. Constructing it publishes the object as the static instance and subscribes it to the
 * process lifecycle. On Android O and later it also creates the "DownloadChannel" channel. After
 * that, process-wide ON_STOP and ON_START events flip isBackground, which other threads can read
 * safely because it is atomic.
 */
package com.video.downloader.noti5

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.all.social.video.downloader.R
import java.util.concurrent.atomic.AtomicBoolean

class Noti5Manager(val context: Context) : LifecycleObserver {

    /**
     * Starts false and only becomes true after the first process-wide stop, when no activity is
     * visible.
     */
    val isBackground = AtomicBoolean(false)

    init {
        instance = this
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Notification channels only exist from API 26, so older versions skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = context.getString(R.string.noti5_download_channel_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("DownloadChannel", name, importance)
            val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isBackground.set(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isBackground.set(false)
    }

    companion object {
        var instance: Noti5Manager? = null
    }

}
