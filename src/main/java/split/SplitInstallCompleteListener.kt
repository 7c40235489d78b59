/*
 * Loads the ffmpeg engine right after a module install request completes, but only when every
 * requested module is already present.
 */
package split

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.video.downloader.dynamic.SplitProvider
import download.FfmpegLoader

/**
 * When the install request succeeds and its modules are already installed (no download was
 * needed), the ffmpeg engine is loaded at once.
 */
class SplitInstallCompleteListener(
    private val provider: SplitProvider,
    private val request: SplitInstallRequest
) : OnCompleteListener<Int> {
    override fun onComplete(task: Task<Int>) {
        // When modules still need downloading, the containment check fails and nothing is loaded
        // here. The result of load is ignored.
        if (task.isSuccessful && provider.splitInstallManager.installedModules.containsAll(request.moduleNames)) {
            FfmpegLoader.load()
        }
    }
}
