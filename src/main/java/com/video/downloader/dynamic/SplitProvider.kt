package com.video.downloader.dynamic

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.play.core.internal.f_2
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.video.downloader.VideoDownloaderApplication
import download.FfmpegLoader
import kotlinx.coroutines.launch
import q9.k_2
import q9.q_2
import q9.x_2
import splitdownload.SplitDownloadTask

// 动态模块的 下载 /安装 统筹
class SplitProvider(private val context: Context) : DefaultLifecycleObserver {

    // dynamic split manager
    private val splitInstallManager = lazy {
        // the shared split install component is created only once
        val component: k_2 = synchronized(q_2::class.java) {
            // Checked again inside the lock so two threads arriving together cannot both build the
            // component and overwrite each other.
            if (q_2.a == null) {
                // The application context is preferred so the shared static component never holds
                // on to a shorter-lived context; the passed context is the fallback when it is
                // null.
                val applicationContext = context.applicationContext
                val module = x_2(applicationContext ?: context)
                f_2.i(module, x_2::class.java)
                q_2.a = k_2(module)
            }
            q_2.a
        }
        component.g.a() as SplitInstallManager
    }

    private fun getSplitInstallManager() = splitInstallManager.value

    private var activity: Activity? = null
    private var lifecycle: Lifecycle? = null

    /**
     * The listener keeps a reference to this provider, so it must be unregistered before the
     * provider can be released.
     */
    private val stateListener = SplitProviderInstallStateUpdatedListener(this@SplitProvider)

    override fun onStart(owner: LifecycleOwner) {

        // add listener so we can  be notified when download has success
        getSplitInstallManager().registerListener(stateListener)
    }

    /**
     * Mirrors onStart, so updates are delivered only between start and stop.
     */
    override fun onStop(owner: LifecycleOwner) {

        // remove listener
        getSplitInstallManager().unregisterListener(stateListener)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Clearing the activity makes a later confirmation request a no-op instead of using a
        // destroyed activity.
        lifecycle?.removeObserver(this)
        this.activity = null
    }

    /**
     * dynamic split download tasks
     */
    private val pendingDownloads: HashMap<String, SplitDownloadTask> = HashMap()


    companion object {
        @Volatile
        private lateinit var instance: SplitProvider

        class SplitProviderInstallStateUpdatedListener(private val provider: SplitProvider) :
            q9.c_2 {
            override fun onStateUpdate(state: q9.b_2) {
                TimberX.d("SplitInstall onStateUpdate ${state.j()} , ${state.k()} , ${state.h()}")
                when (state.k()) {
                    5 -> { // done
                        com.google.android.play.core.splitinstall.a_2.b(provider.context)

                        // Analytics errors are swallowed so they can never stop the ffmpeg load
                        // that follows.
                        try {
                            Firebase.analytics.logEvent("split_download_success", null)
                        } catch (_: Throwable) {
                        }

                        try {
                            // The loader only runs when the finished install included the
                            // dynamic_ffmpeg module; it runs on the app scope, not inside this
                            // callback.
                            if (state.h().contains("dynamic_ffmpeg")) {
                                VideoDownloaderApplication.getInstance().appComponent.coroutineScope.launch {
                                    FfmpegLoader.load()
                                }
                            }
                        } catch (_: Throwable) {
                        }
                    }

                    6 -> { // failed
                        val errorCode = state.g()

                        val bundle = Bundle()
                        bundle.putInt("error_code", errorCode)
                        try {
                            Firebase.analytics.logEvent("split_download_failure", bundle)
                        } catch (_: Throwable) {

                        }
                    }

                    8 -> { // need confirm

                        // The confirmation dialog needs an activity; with none attached, this
                        // request is dropped and not retried.
                        if (provider.activity != null) {
                            val manager = provider.getSplitInstallManager()
                            manager.startConfirmationDialogForResult(state, provider.activity!!, 0)
                        }
                    }

                    else -> { // other status
                    }
                }
            }
        }
    }
}
