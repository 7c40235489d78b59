/*
 * Queued job whose body is chosen by the constructor: target holds the single argument, and run
 * casts it back according to kind.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import ads.max.MaxAdsManager;
import com.video.downloader.ads.AdsManager;

// Posted project task: the constructor picks the body. Kind 0 retries showing the ads of an
// activity, kind 1 loads the interstitial again with the manager's current activity, kind 2 hides a
// (progress bar) view.
public final class DelayedTask implements Runnable {
    /**
     * 0, 1 or 2, fixed by the constructor and never changed.
     */
    public final int kind;
    public final Object target;

    public DelayedTask(Activity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public DelayedTask(MaxAdsManager manager) {
        this.kind = 1;
        this.target = manager;
    }

    public DelayedTask(View view) {
        this.kind = 2;
        this.target = view;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 hands the activity back to AdsManager.
                AdsManager.INSTANCE.showAdsForActivity((Activity) this.target);
                return;
            case 1:
                // The manager is asked for its activity when the task runs, not when it is built.
                MaxAdsManager manager = (MaxAdsManager) this.target;
                // No activity means MainActivity is gone; nothing is loaded for it.
                Activity activity = manager.getCurrentActivity();
                // A null activity skips this load.
                if (activity != null) {
                    manager.loadInterstitialAd(activity);
                }
                return;
            // Kind 2: GONE also frees the view's layout space, unlike INVISIBLE.
            default:
                ((View) this.target).setVisibility(View.GONE);
        }
    }
}
