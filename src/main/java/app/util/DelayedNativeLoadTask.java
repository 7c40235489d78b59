/*
 * Runnable that repeats one native ad load: run hands the stored context and slot index to
 * MaxAdsManager.loadNativeAd, and all three are fixed at construction.
 */
package app.util;

import android.content.Context;

import ads.max.MaxAdsManager;

// Posted while the SDK is not ready yet: loads the native slot again.
public final class DelayedNativeLoadTask implements Runnable {
    public final MaxAdsManager manager;
    public final Context context;
    public final int index;

    public DelayedNativeLoadTask(MaxAdsManager manager, Context context, int index) {
        this.manager = manager;
        this.context = context;
        this.index = index;
    }

    @Override
    public void run() {
        this.manager.loadNativeAd(this.context, this.index);
    }
}
