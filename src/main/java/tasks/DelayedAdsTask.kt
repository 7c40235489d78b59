/*
 * A Runnable that repeats a native ad request later. kind records which constructor built it,
 * target holds that constructor's first argument, and index holds either the slot or the
 * placement.
 */
package tasks

import ads.max.MaxAdsManager
import android.content.Context
import com.video.downloader.ads.AdsManager

/**
 * A delayed native ad request; the constructor picks the body: (MaxAdsManager, index) loads that
 * slot again with the manager's current activity, (Context, placement) asks AdsManager again.
 */
class DelayedAdsTask private constructor(
    private val kind: Int,
    private val target: Any,
    private val index: Int
) : Runnable {
    constructor(manager: MaxAdsManager, index: Int) : this(0, manager, index)

    constructor(context: Context, placement: Int) : this(1, context, placement)

    override fun run() {
        // Kind 0 reloads one slot through the MaxAdsManager, and kind 1 asks AdsManager again for
        // the placement.
        if (kind == 0) {
            val manager = target as MaxAdsManager
            // No activity means MainActivity is gone; its next creation requests the slot.
            val activity = manager.currentActivity ?: return
            manager.loadNativeAd(activity, index)
        } else {
            AdsManager.requestAd(target as Context, index)
        }
    }
}
