/*
 * Runs AppLovin MAX ads: one interstitial and two native ad slots, with settings maps that remote
 * JSON config can replace. Load calls made before initialized is true are re-posted every second
 * on the main-thread handler. After onMainDestroyed sets destroyed, loads stop and shows fail
 * until initialize clears the flag again. Native loads report through NativeAdListener, which
 * stores the ad in its AdSlot and publishes an AdHolder in adsLiveData under the slot index, so
 * observers registered through observeAds see every change. The interstitial is reloaded with
 * backoff after failures, and it is recreated after each show ends.
 */
package ads.max

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.all.social.video.downloader.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import config.ConfigReader
import app.util2.JsonUtils
import tasks.DelayedAdsTask
import app.util.CallbackAdapter
import app.util.DelayedInterstitialLoadTask
import app.util.DelayedNativeLoadTask
import app.util.DelayedTask
import java.util.concurrent.atomic.AtomicBoolean

class MaxAdsManager : AdManager(), MaxAdRevenueListener {
    var interstitialAd: MaxInterstitialAd? = null
    /**
     * Counts failed interstitial loads and drives the retry delay in onAdLoadFailed; a successful
     * load resets it to 0.
     */
    var retryCount = 0
    /**
     * While this is false, load calls are re-posted one second later and do not reach the SDK.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Bound to the main looper, so delayed retries run on the main thread, where LiveData.setValue
     * must be called.
     */
    val handler = Handler(Looper.getMainLooper())
    val destroyed = AtomicBoolean(false)
    val paused = AtomicBoolean(false)
    /**
     * Set from the start of an interstitial load until it succeeds, fails or resetInterstitial
     * clears it, so only one load runs at a time.
     */
    val loadingInterstitial = AtomicBoolean(false)
    /**
     * There are exactly two slots, so valid native indexes are 0 and 1; any other index throws
     * IndexOutOfBoundsException in loadNativeAd and destroyNativeAd.
     */
    val adSlots =
        arrayOf(AdSlot("", loading = AtomicBoolean(false)), AdSlot("", loading = AtomicBoolean(false))).asList()
    /**
     * Maps slot index to its holder; the map is changed in place and then assigned back to value
     * so that observers are notified.
     */
    val adsLiveData = MutableLiveData(HashMap<Int, AdHolder>())
    val bannerConfig = hashMapOf<String, Any>("id" to "YOUR_MAX_BANNER_AD_UNIT_ID", "size" to "adaptive")
    var nativeConfig = hashMapOf<String, Any>("id" to "YOUR_MAX_NATIVE_AD_UNIT_ID")
    /**
     * These defaults apply until applyConfig receives interstitial JSON with an id; while enable
     * is false, loadInterstitialAd does nothing.
     */
    var interstitialConfig = hashMapOf<String, Any>(
        "id" to "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", "enable" to false, "interval_show" to 15000, "interval_show_with_app_open" to 10000,
        "min_app_open" to 0, "min_download_count" to 0
    )

    /**
     * Per-slot state: the loaded ad, the loader that produced it, an in-flight flag and this
     * slot's own retry count.
     */
    class AdSlot(
        placementId: String, var ad: MaxAd? = null, var loader: MaxNativeAdLoader? = null,
        val loading: AtomicBoolean = AtomicBoolean(false), var retryCount: Int = 0
    )

    /**
     * Bound to one slot and loader when the load starts, so its callbacks update that slot even if
     * a later load replaces the slot's loader.
     */
    class NativeAdListener(
        private val index: Int,
        private val manager: MaxAdsManager,
        private val slot: AdSlot,
        private val loader: MaxNativeAdLoader
    ) : MaxNativeAdListener() {
        override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            slot.loading.set(false)
            slot.ad = null
            // Removing the entry and assigning the same map again tells observers the slot is
            // empty.
            manager.adsLiveData.value!!.remove(index)
            manager.adsLiveData.value = manager.adsLiveData.value
            // Retry with a delay growing by 5 seconds per failure, capped at 15 seconds.
            manager.handler?.postDelayed(
                DelayedAdsTask(manager, index),
                kotlin.math.min(5000L * ++slot.retryCount, 15000L)
            )
        }

        override fun onNativeAdLoaded(view: MaxNativeAdView?, ad: MaxAd?) {
            if (ad != null) {
                // Releases the ad the slot held before, through the stored loader, before the new
                // ad is recorded.
                if (manager.adSlots[index] != null && manager.adSlots[index].loader != null && slot.ad != null) {
                    manager.adSlots[index].loader?.destroy(manager.adSlots[index].ad)
                }
                // If onMainDestroyed ran during the load, the new ad is never published, and the
                // slot's loader is torn down instead.
                if (manager.destroyed.get()) {
                    manager.destroyNativeAd(index)
                } else {
                    slot.ad = ad
                    slot.loading.set(false)
                    // A holder with a null view still marks the slot as filled for observers.
                    if (view != null) {
                        manager.adsLiveData.value!!.put(index, AdHolder(adView = view))
                    } else {
                        manager.adsLiveData.value!!.put(index, AdHolder(adView = null))
                    }
                    manager.adsLiveData.value = manager.adsLiveData.value
                    manager.adSlots[index].loader = loader
                    manager.adSlots[index].ad = ad
                }
            }
        }
    }

    /**
     * Resets every native slot's retry counter, so the backoff delay starts again from 5 seconds
     * after each SDK initialization. Each new MainActivity calls it, so the manager is live again
     * after the last one was destroyed.
     */
    override fun initialize(application: Application, callback: () -> Unit) {
        adSlots.forEach { it.retryCount = 0 }
        // Clearing destroyed lets load calls run again after onMainDestroyed.
        destroyed.set(false)
        // The mediation provider is set on the instance before initializeSdk starts.
        val sdk = AppLovinSdk.getInstance(application)
        sdk.mediationProvider = "max"
        AppLovinSdk.initializeSdk(application, CallbackAdapter(this, callback))
    }

    /**
     * Fixed answers that do not depend on the configuration maps.
     */
    override fun isAppOpenAdEnabled(): Boolean {
        return false
    }

    override fun getMaxLoadRetries(): Int {
        return 0
    }

    override fun getNativeRefreshDelay(): Long {
        return 0
    }

    override fun isInterstitialReady(): Boolean {
        return interstitialAd?.isReady == true
    }

    override fun loadInterstitialAd(activity: Activity) {
        if (destroyed.get()) return
        // Until initialization completes, the request is retried every second with the same
        // activity.
        if (!initialized.get()) {
            handler.postDelayed(DelayedInterstitialLoadTask(this, activity), 1000)
            return
        }
        // Either guard means a load is running or an instance is already held, so no second
        // instance is created here.
        if (loadingInterstitial.get()) return
        if (interstitialAd != null) {
            return
        }
        // Any value that is not a Boolean, such as the string "true", counts as disabled.
        val enable = if (interstitialConfig["enable"] is Boolean) interstitialConfig["enable"] as Boolean else false
        if (!enable) {
            return
        }
        loadingInterstitial.set(true)
        val id = interstitialConfig["id"] as String
        val interstitial = MaxInterstitialAd(id, activity)
        // The instance is stored before loading finishes; isInterstitialReady and showInterstitial
        // check isReady.
        this.interstitialAd = interstitial
        interstitial.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                loadingInterstitial.set(false)
                // A success resets the backoff, so the next failure waits 5 seconds again.
                retryCount = 0
                interstitialAd = interstitial
            }

            override fun onAdDisplayed(ad: MaxAd) {

            }

            override fun onAdHidden(ad: MaxAd) {

            }

            override fun onAdClicked(ad: MaxAd) {

            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // A load dropped by resetInterstitial leaves the one started since then alone.
                if (this@MaxAdsManager.interstitialAd !== interstitial) return
                loadingInterstitial.set(false)
                // Example: the first failure waits 5000 ms, the second 10000, the third 15000, and
                // the fourth and later are capped at 15000 instead of 20000.
                retryCount++
                this@MaxAdsManager.interstitialAd = null
                interstitial.destroy()
                if (handler != null) {
                    val delay = retryCount * 5000L
                    handler.postDelayed(DelayedTask(this@MaxAdsManager), if (delay > 15000L) 15000L else delay)
                }
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

            }
        })
        // The listener is attached before loadAd, so no load callback can be missed.
        interstitial.loadAd()
    }

    override fun loadNativeAd(context: Context, index: Int) {
        if (destroyed.get()) return
        if (!initialized.get()) {
            handler.postDelayed(DelayedNativeLoadTask(this, context, index), 1000)
            return
        }
        // A new load starts only for an empty slot with no load running; a filled slot keeps its
        // ad until destroyNativeAd clears it.
        val slot = adSlots[index]
        if (slot.ad == null && !slot.loading.get()) {
            slot.loading.set(true)
            val placementId = nativeConfig["id"] as String
            val loader = MaxNativeAdLoader(placementId, context)
            // Releases the loader of a failed load before the new one replaces it.
            slot.loader?.destroy()
            // The loader is stored in the slot so that destroyNativeAd can release it later.
            slot.loader = loader
            loader.setRevenueListener(this)
            loader.setNativeAdListener(NativeAdListener(index, this, slot, loader))
            // Binds the views of the big native layout, so the SDK can fill the icon, title, body,
            // media, options and call-to-action views.
            val builder = MaxNativeAdViewBinder.Builder(R.layout.max_native_ad_big_item).apply {
                setIconImageViewId(R.id.ad_icon)
                setTitleTextViewId(R.id.ad_headline)
                setBodyTextViewId(R.id.ad_body)
                setMediaContentViewGroupId(R.id.ad_media)
                setOptionsContentViewGroupId(R.id.ad_options_view)
                setCallToActionButtonId(R.id.ad_call_to_action)
            }
            val nativeView = MaxNativeAdView(builder.build(), context)
            val layoutParams = nativeView.mainView.layoutParams
            // The ad view's width is set to the width of the default display in pixels.
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)
            layoutParams.width = size.x
            loader.loadAd(nativeView)
        }
    }

    override fun observeAds(owner: LifecycleOwner, observer: Observer<HashMap<Int, AdHolder>>) {
        adsLiveData.observe(owner, observer)
    }

    override fun onAppStart() {}
    override fun onAppStop() {}
    override fun preloadAds(context: Context) {}
    override fun showAdWithCallbacks(activity: Activity, onHidden: () -> Unit, onFailure: () -> Unit) {}

    override fun showInterstitial(activity: Activity, onHidden: (() -> Unit)?, onFailure: (() -> Unit)?) {
        // Copied to a local so the callbacks act on this instance even after the field is cleared.
        val i = interstitialAd
        if (destroyed.get() || i == null || !i.isReady) {
            onFailure?.invoke()
            return
        }
        // Replaces the listener set in loadInterstitialAd, so its retry on load failure no longer
        // applies to this instance.
        i.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {

            }

            override fun onAdDisplayed(ad: MaxAd) {
                // Cleared as soon as the ad is displayed, so isInterstitialReady returns false
                // while it is on screen.
                interstitialAd = null
            }

            override fun onAdHidden(ad: MaxAd) {
                interstitialAd = null
                i.destroy()
                // The next load starts before onHidden runs; loadingInterstitial is already false
                // after the earlier success, so the load goes ahead.
                loadInterstitialAd(activity)
                onHidden?.invoke()
            }

            override fun onAdClicked(ad: MaxAd) {

            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                interstitialAd = null
                i.destroy()
                // A failed show gets the same cleanup as a hidden ad, so a fresh load is queued
                // before onFailure runs.
                loadInterstitialAd(activity)
                onFailure?.invoke()
            }
        })
        i.showAd()
    }

    override fun getInterstitialFrequency(): Int {
        return 0
    }

    override fun getAdConfigs(): Map<String, Any> {
        // Serializes each map under the same key that applyConfig reads it from.
        return mapOf(
            "max_banner_ads" to JsonUtils.toJson(bannerConfig),
            "max_native_ads" to JsonUtils.toJson(nativeConfig),
            "max_interstitial_ads" to JsonUtils.toJson(interstitialConfig)
        )
    }

    override fun getBannerRefreshInterval(): Long {
        return 0
    }

    override fun applyConfig(refresh: Boolean, reader: ConfigReader) {
        // Each section is applied on its own; an empty string leaves that map unchanged.
        val banner = reader.getString("max_banner_ads")
        val native = reader.getString("max_native_ads")
        val interstitial = reader.getString("max_interstitial_ads")
        if (banner.isNotEmpty()) {
            val map = JsonUtils.parseToMap(banner)
            // A parsed map without an id is ignored; otherwise the old map is replaced whole, so
            // any key missing from the new JSON falls back to the getters' defaults.
            if (map["id"] != null) {
                bannerConfig.clear()
                for (key in map.keys) {
                    bannerConfig[key] = map[key]!!
                }
            }
        }
        if (interstitial.isNotEmpty()) {
            val map = JsonUtils.parseToMap(interstitial)
            if (map["id"] != null) {
                interstitialConfig.clear()
                for (key in map.keys) {
                    interstitialConfig[key] = map[key]!!
                }
            }
        }
        if (native.isNotEmpty()) {
            val map = JsonUtils.parseToMap(native)
            if (map["id"] != null) {
                nativeConfig.clear()
                for (key in map.keys) {
                    nativeConfig[key] = map[key]!!
                }
            }
        }
    }

    override fun destroyNativeAd(index: Int) {
        val slot = adSlots[index]
        slot.loading.set(false)
        // If the slot holds an ad, the ad is destroyed through its loader; otherwise only the
        // loader is destroyed. A slot with no loader just loses its flag and map entry.
        slot.loader?.let {
            if (slot.ad != null) {
                it.destroy(slot.ad)
                slot.ad = null
            } else {
                it.destroy()
            }
            slot.loader = null
        }
        // The entry is removed and observers are notified even when the slot was already empty.
        adsLiveData.value!!.remove(index)
        adsLiveData.value = adsLiveData.value
    }

    override fun destroyAllNativeAds() {
        for (i in adSlots.indices) {
            destroyNativeAd(i)
        }
    }

    override fun getInterstitialShowInterval(): Long {
        // The Number check accepts both integer and floating JSON values, so 15000.0 becomes
        // 15000; any other value gives 15000.
        return if (interstitialConfig["interval_show"] is Number) (interstitialConfig["interval_show"] as Number).toLong() else 15000
    }

    override fun getAppOpenShowInterval(): Long {
        return if (interstitialConfig["interval_show_with_app_open"] is Number) (interstitialConfig["interval_show_with_app_open"] as Number).toLong() else 10000
    }

    override fun getMinAppOpenCount(): Int {
        // Falls back to 1 while the initial map holds 0, so a config that omits min_app_open
        // raises the count from 0 to 1.
        return if (interstitialConfig["min_app_open"] is Number) (interstitialConfig["min_app_open"] as Number).toInt() else 1
    }

    override fun getMinDownloadCount(): Int {
        return if (interstitialConfig["min_download_count"] is Number) (interstitialConfig["min_download_count"] as Number).toInt() else 1
    }

    override fun resetInterstitial() {
        // The instance is destroyed and dropped; the next loadInterstitialAd call creates a fresh
        // instance.
        interstitialAd?.destroy()
        interstitialAd = null
        // Clearing the flag lets the next loadInterstitialAd call proceed at once instead of
        // waiting for the dropped load.
        loadingInterstitial.set(false)
    }

    override fun resumeAds() {
        paused.set(false)
    }

    override fun onMainDestroyed() {
        // From here on, load calls return early, showInterstitial reports failure, and native ads
        // that finish loading are destroyed until initialize runs again.
        destroyed.set(true)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {

    }
}
