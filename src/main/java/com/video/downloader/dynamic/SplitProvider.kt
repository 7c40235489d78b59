/*
 * Coordinates installing dynamic feature modules and reacts to each install session's state
 * changes. The provider is a lifecycle observer: onStart registers one state listener with the
 * lazily created SplitInstallManager, onStop unregisters it, and onDestroy detaches from the
 * stored lifecycle and drops the activity. The listener is a nested class holding a back reference
 * to the provider. It refreshes app info and logs analytics when a module installs, loads FFmpeg
 * once the dynamic_ffmpeg module arrives, reports failure codes, and opens the confirmation dialog
 * through the stored activity when a session needs user approval.
 */
package com.video.downloader.dynamic

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.video.downloader.VideoDownloaderApplication
import download.FfmpegLoader
import kotlinx.coroutines.launch
import splitdownload.SplitDownloadTask

// 动态模块的 下载 /安装 统筹
class SplitProvider(private val context: Context) : DefaultLifecycleObserver {

    // dynamic split manager
    val splitInstallManager: SplitInstallManager by lazy {
        SplitInstallManagerFactory.create(context)
    }

    /**
     * Only used to host the confirmation dialog; while it is null, a REQUIRES_USER_CONFIRMATION
     * update is silently ignored.
     */
    var activity: Activity? = null
    /**
     * onDestroy removes this observer from this lifecycle, so it must be the one the provider was
     * added to, or the observer stays attached.
     */
    var lifecycle: Lifecycle? = null

    /**
     * One listener object is kept so that onStop unregisters exactly the instance onStart
     * registered.
     */
    private val stateListener = SplitProviderInstallStateUpdatedListener(this@SplitProvider)

    override fun onStart(owner: LifecycleOwner) {

        // add listener so we can  be notified when download has success
        splitInstallManager.registerListener(stateListener)
    }

    override fun onStop(owner: LifecycleOwner) {

        // remove listener
        splitInstallManager.unregisterListener(stateListener)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        lifecycle?.removeObserver(this)
        this.activity = null
    }

    /**
     * dynamic split download tasks
     */
    private val pendingDownloads: HashMap<String, SplitDownloadTask> = HashMap()


    companion object {
        @Volatile
        var instance: SplitProvider? = null

        class SplitProviderInstallStateUpdatedListener(private val provider: SplitProvider) :
            SplitInstallStateUpdatedListener {
            override fun onStateUpdate(state: SplitInstallSessionState) {
                TimberX.d("SplitInstall onStateUpdate ${state.sessionId()} , ${state.status()} , ${state.moduleNames()}")
                when (state.status()) {
                    SplitInstallSessionStatus.INSTALLED -> {
                        // Refreshes the app info so this context can reach the newly installed
                        // module's contents without a restart.
                        SplitInstallHelper.updateAppInfo(provider.context)

                        // Analytics errors are swallowed so they cannot block the FFmpeg load that
                        // follows.
                        try {
                            Firebase.analytics.logEvent("split_download_success", null)
                        } catch (_: Throwable) {
                        }

                        try {
                            if (state.moduleNames().contains("dynamic_ffmpeg")) {
                                // The load is launched on the download manager's coroutine scope
                                // instead of running inside the listener callback.
                                VideoDownloaderApplication.getInstance().downloadManager.coroutineScope.launch {
                                    FfmpegLoader.load()
                                }
                            }
                        } catch (_: Throwable) {
                        }
                    }

                    SplitInstallSessionStatus.FAILED -> {
                        // The failure code travels with the analytics event as the "error_code"
                        // parameter.
                        val errorCode = state.errorCode()

                        val bundle = Bundle()
                        bundle.putInt("error_code", errorCode)
                        try {
                            Firebase.analytics.logEvent("split_download_failure", bundle)
                        } catch (_: Throwable) {

                        }
                    }

                    SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> {

                        // The activity is checked first because the dialog must be launched from a
                        // live activity; request code 0 is passed and not checked anywhere in this
                        // class.
                        if (provider.activity != null) {
                            val manager = provider.splitInstallManager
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
