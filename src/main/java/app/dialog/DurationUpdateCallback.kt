/*
 * Stores the reported duration on the MediaInfo, then posts a DelayedInterstitialLoadTask to the
 * sheet's durationView so it runs on that view's UI thread.
 */
package app.dialog

import app.model.MediaInfo
import app.util.DelayedInterstitialLoadTask

class DurationUpdateCallback(
    private val mediaInfo: MediaInfo,
    private val sheet: MediaInfoDetailSheet
) : (Long) -> Unit {
    override fun invoke(duration: Long) {
        mediaInfo.duration = duration
        val target = sheet.binding.durationView
        target.post(DelayedInterstitialLoadTask(target, mediaInfo))
    }
}
