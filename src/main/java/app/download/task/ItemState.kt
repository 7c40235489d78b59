/*
 * Per-item download states that DownloadMediaTask checks when pausing, resuming and merging.
 */
package app.download.task

enum class ItemState {
    QUEUED, RUNNING, PAUSED, COMPLETED, FAILED
}
