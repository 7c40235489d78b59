/*
 * Bridges OkDownload's per-file callbacks to the media task. Each DownloadTask is matched to its
 * DownloadItem, and item states roll up into the task state. Every callback ends by notifying the
 * download listener so the row can redraw.
 */
package app.download.task

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.exception.NetworkPolicyException
import com.liulishuo.okdownload.core.listener.DownloadListener2

/**
 * OkDownload listener of one media task's items (callbacks arrive on the main thread): keeps each
 * item's state, moves the task to RUNNING, PAUSED or FAILED, has the list redrawn as bytes arrive,
 * and starts the merge once every item is COMPLETED. A download blocked by the Wi-Fi-only setting
 * fails with "network_policy_exception".
 */
class ItemListener(private val task: DownloadMediaTask) : DownloadListener2() {

    private fun itemOf(download: DownloadTask): DownloadItem? {
        // Matched by OkDownload id; a download not among the task's items gives null and is
        // ignored.
        return task.items.firstOrNull { it.download.id == download.id }
    }

    override fun taskStart(download: DownloadTask) {
        itemOf(download)?.setState(ItemState.RUNNING)
        task.setState(DownloadState.RUNNING)
        task.downloadManager._invokeOnDownloadListener(task.mediaInfo)
    }

    /**
     * Fires for each received chunk, and the listener is told every time.
     */
    override fun fetchProgress(download: DownloadTask, blockIndex: Int, increaseBytes: Long) {
        task.downloadManager._invokeOnDownloadListener(task.mediaInfo)
    }

    override fun taskEnd(download: DownloadTask, cause: EndCause, realCause: Exception?) {
        val item = itemOf(download) ?: return
        when (cause) {
            EndCause.COMPLETED -> {
                item.setState(ItemState.COMPLETED)
                // The merge starts only when the last item completes; earlier completions wait for
                // the rest.
                if (task.isAllCompleted()) {
                    task.startMerge()
                }
            }
            EndCause.CANCELED -> {
                item.setState(ItemState.PAUSED)
                // A task replaced in the manager (resumeDownload) keeps its state.
                if (task.downloadManager.getDownloadTask(task.mediaInfo) === task && DownloadState.RUNNING == task.state) {
                    task.setState(DownloadState.PAUSED)
                }
            }
            else -> {
                item.setState(ItemState.FAILED)
                task.setState(DownloadState.FAILED)
                // Example: a NetworkPolicyException gives "network_policy_exception" and another
                // error gives its own message. A null cause, or one without a message, gives the
                // EndCause name, such as ERROR.
                val message = if (realCause is NetworkPolicyException) "network_policy_exception" else realCause?.message ?: cause.name
                task.downloadManager.handleStatusChange(task.mediaInfo, DownloadState.FAILED, message)
            }
        }
        task.downloadManager._invokeOnDownloadListener(task.mediaInfo)
    }
}
