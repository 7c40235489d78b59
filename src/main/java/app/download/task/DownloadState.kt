/*
 * Lists the stages of a download, from waiting in the queue to merging.
 */
package app.download.task

/**
 * State of a media download. The ordinal is stored in MediaInfo.status, so the order is fixed.
 */
enum class DownloadState {
    QUEUED, RUNNING, PAUSED, COMPLETED, FAILED, MERGING
}
