/*
 * Pushes a new MediaInfo into the sheet's LiveData through setValue, so it must be called on the
 * main thread.
 */
package app.dialog

import app.model.MediaInfo

class MediaInfoUpdateCallback(
    private val sheet: MediaInfoDetailSheet
) : (MediaInfo) -> Unit {
    override fun invoke(newMediaInfo: MediaInfo) {
        sheet.mediaInfoLiveData.value = newMediaInfo
    }
}
