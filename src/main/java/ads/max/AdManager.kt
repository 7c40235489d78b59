/*
 * Defines what AdsManager needs from an ad network backend: start-up through initialize, app start
 * and stop hooks, native slots published through observeAds as a map from slot index to AdHolder,
 * one interstitial with its load, show and reset calls, and the remote-config numbers the showing
 * rules read. AdsManager keeps currentActivity pointing at the live MainActivity. Only three
 * members have bodies. isEnabled defaults to true and a backend may override it. showAds just
 * loads the interstitial. showInterstitialAt is final and calls the backend's own showInterstitial
 * with both callbacks null, passing on only the activity.
 */
package ads.max

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import config.ConfigReader

/**
 * An ad network backend as AdsManager drives it: native slots, one interstitial, its remote
 * config and the numbers the showing rules read. MaxAdsManager is the one in use.
 */
abstract class AdManager {
    /** The MainActivity on screen, kept by AdsManager; null once it is destroyed. */
    var currentActivity: Activity? = null

    /** Starts the SDK; [callback] runs once it is ready. */
    abstract fun initialize(application: Application, callback: () -> Unit)

    abstract fun isAppOpenAdEnabled(): Boolean

    abstract fun getMaxLoadRetries(): Int

    abstract fun getNativeRefreshDelay(): Long

    /** True when an interstitial has loaded and is ready to show. */
    abstract fun isInterstitialReady(): Boolean

    /**
     * showAds calls this by default, so a backend that overrides showAds without calling it loads
     * no interstitial on that path.
     */
    abstract fun loadInterstitialAd(activity: Activity)

    /** Loads the native ad of slot [index] (0 Home, 1 History). */
    abstract fun loadNativeAd(context: Context, index: Int)

    /** Publishes the loaded native ads by slot. */
    abstract fun observeAds(owner: LifecycleOwner, observer: Observer<HashMap<Int, AdHolder>>)

    abstract fun onAppStart()

    abstract fun onAppStop()

    abstract fun preloadAds(context: Context)

    /**
     * Unlike showInterstitial, both callbacks here are required and cannot be null.
     */
    abstract fun showAdWithCallbacks(activity: Activity, onHidden: () -> Unit, onFailure: () -> Unit)

    /** Shows the interstitial; [onHidden] runs when it closes, [onFailure] when it cannot show. */
    abstract fun showInterstitial(activity: Activity, onHidden: (() -> Unit)?, onFailure: (() -> Unit)?)

    /** How many app enters must pass between two close interstitials. */
    abstract fun getInterstitialFrequency(): Int

    /** The remote config defaults of this backend. */
    abstract fun getAdConfigs(): Map<String, Any>

    abstract fun getBannerRefreshInterval(): Long

    /** Takes this backend's remote config values from [reader]. */
    abstract fun applyConfig(refresh: Boolean, reader: ConfigReader)

    /** Releases the native ad of slot [index]. */
    abstract fun destroyNativeAd(index: Int)

    abstract fun destroyAllNativeAds()

    /** Least time, in ms, between two interstitials. */
    abstract fun getInterstitialShowInterval(): Long

    /** Least time, in ms, between an interstitial and the last one shown on an app enter. */
    abstract fun getAppOpenShowInterval(): Long

    /** App opens needed before any interstitial. */
    abstract fun getMinAppOpenCount(): Int

    /** Downloads needed before an interstitial on a download action. */
    abstract fun getMinDownloadCount(): Int

    /** Drops the interstitial, loaded or loading. */
    abstract fun resetInterstitial()

    abstract fun resumeAds()

    /** Called when MainActivity is destroyed. */
    abstract fun onMainDestroyed()

    /** True while this backend serves ads. */
    open fun isEnabled(): Boolean = true

    /** Gets the ads of [activity] going: the interstitial loads, ready for its first show. */
    open fun showAds(activity: Activity) = loadInterstitialAd(activity)

    /** Shows the interstitial of [placement] in [format]; nothing waits for it to close. */
    fun showInterstitialAt(activity: Activity, format: AdFormat, placement: AdPlacement) =
        showInterstitial(activity, null, null)
}
