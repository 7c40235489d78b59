/*
 * Connects an ad manager to the app's activity lifecycle and to remote config. initialize is
 * called from MainActivity; it loads saved counters from SharedPreferences and starts the manager.
 * Until the manager reports ready, ad requests and shows are posted as delayed tasks. Activity
 * callbacks keep MainActivity as the manager's current activity. Each MainActivity resume counts
 * an app entry and may show a close interstitial, unless a listed activity or a popup was opened
 * just before. showInterstitialAd gates interstitials on demand and hands back control through
 * onComplete. preferences is assigned only in initialize, so the resume path and the show callback
 * depend on initialize having run first.
 */
package com.video.downloader.ads

import ads.max.AdFormat
import ads.max.AdHolder
import ads.max.AdManager
import ads.max.AdPlacement
import ads.max.MaxAdsManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import app.util.DelayedTask
import app.util2.JsonUtils
import com.video.downloader.activity.MainActivity
import compat.PermissionCompat
import stats.AdConfig
import org.json.JSONObject
import config.ConfigReader
import config.ConfigProvider
import tasks.DelayedAdsTask
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("StaticFieldLeak")
object AdsManager : ConfigProvider, LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Compared by canonical class name when an activity pauses. A match makes the next
     * MainActivity resume skip the close-interstitial check. A null canonical name never matches.
     */
    val byPassActivities: MutableList<String> = mutableListOf(
        "com.android.billingclient.api.ProxyBillingActivity",
        "com.google.android.gms.ads.AdActivity",
        "com.google.android.play.core.common.PlayCoreDialogWrapperActivity",
        "com.video.downloader.activity.LoginActivity",
        "com.applovin.adview.AppLovinFullscreenActivity",
        "com.facebook.ads.AudienceNetworkActivity",
        "com.unity3d.services.ads.adunit.AdUnitActivity"
    )

    /**
     * Set only inside the manager's initialization completion lambda. Until then,
     * showAdsForActivity and requestAd take the delayed path.
     */
    val initialized = AtomicBoolean(false)

    val mainHandler = Handler(Looper.getMainLooper())
    val mainActivityPaused = AtomicBoolean(false)
    val adsDisabled = AtomicBoolean(false)
    val bypassActivityOpened = AtomicBoolean(false)
    val pendingMainCreate = AtomicBoolean(false)

    /**
     * Persisted under "interstitial_show_time" and read back in initialize, so the minimum show
     * interval also holds across restarts.
     */
    var interstitialShowTime: Long = 0L
    var appEnterCount: Long = 0L
    /**
     * This and lastInterstitialCheckTime live only in memory. After a restart they start at 0, so
     * currentTime minus 0 passes any check interval on the first check.
     */
    var enterCountAtLastInterstitial: Long = 0L
    var lastInterstitialCheckTime: Long = 0L
    /**
     * Holds a caller's onComplete while an interstitial is up. It is cleared after invoking, so it
     * runs at most once, whether the dismiss callback or the next MainActivity resume reaches it
     * first.
     */
    var pendingCallback: (() -> Unit)? = null

    var manager: AdManager = MaxAdsManager()
    lateinit var preferences: SharedPreferences

    /**
     * Mutable on purpose: applyRemoteConfig may replace its whole contents, and getDefaults reads
     * whatever it holds at call time.
     */
    val defaultConfig = hashMapOf<String, Any>(

        ("mediation") to "admob",
        ("show_inter_button_download") to true,
    )

    override fun getDefaults(): Map<String, Any> {
        val defaultConfig = JSONObject().apply {
            try {
                this@AdsManager.defaultConfig.forEach { (key, value) -> put(key, value) }
            } catch (e: Exception) {
                // Copying stops at the first value JSONObject rejects
            }
        }
        // Entries from manager.getAdConfigs() are added afterwards, so a key of the same name there
        // overrides this one.
        val map = hashMapOf<String, Any>(("ads_mediation_config") to defaultConfig)
        map.putAll(manager.getAdConfigs())
        return map.toMap()
    }

    override fun applyRemoteConfig(firstLoadSuccess: Boolean, reader: ConfigReader) {
        manager.applyConfig(firstLoadSuccess, reader)

        val remoteConfigString = reader.getString("ads_mediation_config")
        // An empty string leaves the local defaults untouched.
        if (remoteConfigString.isNotEmpty()) {
            val remoteConfig = JsonUtils.parseToMap(remoteConfigString)
            // Remote values replace the defaults only when they carry a "mediation" key. Otherwise
            // the remote JSON is ignored entirely.
            if (remoteConfig["mediation"] != null) {
                defaultConfig.clear()
                remoteConfig.keys.forEach { key -> defaultConfig[key] = remoteConfig[key]!! }
            }
        }
    }

    fun setBypassFlag() {
        bypassActivityOpened.set(true)
    }

    fun isAdsEnabled(): Boolean {
        return manager.isEnabled()
    }

    fun showAdsForActivity(activity: Activity) {
        if (adsDisabled.get()) {
            return
        }

        if (initialized.get()) {
            manager.showAds(activity)
            return
        }

        // Before the manager is ready, nothing is shown now; a DelayedTask for this activity is
        // posted to the main looper 1000 ms later.
        mainHandler.postDelayed(DelayedTask(activity), 1000L)
    }

    fun requestAd(context: Context, placement: Int) {
        if (adsDisabled.get()) {
            return
        }
        if (initialized.get()) {
            manager.loadNativeAd(context, placement)
            return
        }
        // Same delayed path as showAdsForActivity, carrying the placement so the request can be
        // retried.
        mainHandler.postDelayed(DelayedAdsTask(context, placement), 1000L)
    }

    fun observeAdLoad(owner: LifecycleOwner, observer: Observer<HashMap<Int, AdHolder>>) {
        manager.observeAds(owner, observer)
    }

    fun setPremium(disabled: Boolean) {
        adsDisabled.set(disabled)
        // Passing false only clears the flag. Requests skipped while ads were disabled are not
        // replayed here.
        if (disabled) {
            manager.destroyAllNativeAds()
            manager.resetInterstitial()
        }
    }

    /**
     * Called from MainActivity.onCreate: reads the saved counters back and starts the SDK; once it
     * is ready both native slots are requested. The interstitial starts loading as well.
     */
    fun initialize(activity: Activity) {
        val application = activity.application
        preferences = application.getSharedPreferences("ads", Context.MODE_PRIVATE)
        appEnterCount = preferences.getLong("app_enter_count", 0L)
        interstitialShowTime = preferences.getLong("interstitial_show_time", 0L)
        val baseContext = activity.baseContext
        manager.initialize(application) {
            initialized.set(true)
            requestAd(baseContext, 0)
            requestAd(baseContext, 1)
        }
        // Whether this shows directly or takes the delayed path depends on whether the completion
        // lambda above has already set initialized.
        showAdsForActivity(activity)
    }

    /** A popup over MainActivity: the next return to it shows no close interstitial. */
    fun onPopupShown() {
        setBypassFlag()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity) {
            manager.currentActivity = activity
            // When the flag is set, the next MainActivity creation clears it and requests native
            // placements 0 and 1 again.
            if (pendingMainCreate.get()) {
                pendingMainCreate.set(false)
                val baseContext = activity.baseContext
                requestAd(baseContext, 0)
                requestAd(baseContext, 1)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is MainActivity) {
            manager.currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity !is MainActivity) return

        manager.currentActivity = activity
        mainActivityPaused.set(false)
        manager.resumeAds()

        // The labeled block lets return@check leave only the check. The bypass reset and the
        // pending callback below still run on every MainActivity resume.
        run check@{
            if (!bypassActivityOpened.get()) {
                val currentActivity = manager.currentActivity ?: return@check
                // Up to Android 9 the storage permission has to be granted first
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val context = currentActivity.baseContext
                    val permission = "android.permission.WRITE_EXTERNAL_STORAGE"
                    val granted = if (PermissionCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.i("PermissionUtils", "Permission granted: $permission")
                        true
                    } else {
                        Log.i("PermissionUtils", "Permission NOT granted: $permission")
                        false
                    }
                    // Without the permission, the entry is not counted and no interstitial is
                    // considered.
                    if (!granted) return@check
                }

                appEnterCount += 1
                preferences.edit().putLong("app_enter_count", appEnterCount).apply()

                val act = manager.currentActivity!!
                // Entries are counted even when ads are off, so the enter gap keeps advancing.
                if (adsDisabled.get() || !isAdsEnabled()) return@check
                val currentTime = System.currentTimeMillis()
                val minEnterCount = manager.getMinAppOpenCount()
                val enterCountGap = manager.getInterstitialFrequency()
                val checkInterval = manager.getAppOpenShowInterval()

                // All three must hold: appOpenCount strictly above the minimum, the show interval
                // elapsed, and either enough entries or enough time since the last check. Example:
                // with a gap of 3, appEnterCount 7 and enterCountAtLastInterstitial 4 give 3 >= 3,
                // which passes the last condition.
                val shouldShow =
                    AdConfig.appOpenCount > minEnterCount && currentTime - interstitialShowTime >= manager.getInterstitialShowInterval() && (appEnterCount - enterCountAtLastInterstitial >= enterCountGap || currentTime - lastInterstitialCheckTime >= checkInterval)

                if (shouldShow) {
                    // Both markers are reset when the show is requested, not when it completes. A
                    // show that fails still restarts both the gap and the interval.
                    enterCountAtLastInterstitial = appEnterCount
                    lastInterstitialCheckTime = currentTime
                    manager.showInterstitialAt(act, AdFormat.CLOSE, AdPlacement.CLOSE)
                }
            }
        }
        // Cleared after every resume, so a bypass activity or popup exempts only one return to
        // MainActivity.
        bypassActivityOpened.set(false)
        pendingCallback?.invoke()
        pendingCallback = null
    }

    override fun onActivityPaused(activity: Activity) {
        // Set on pause, which comes before MainActivity resumes when the listed activity returns
        // to it.
        if (byPassActivities.contains(activity.javaClass.canonicalName)) {
            setBypassFlag()
        }
        if (activity is MainActivity) {
            mainActivityPaused.set(true)
            // Only MainActivity pauses reach the manager's stop hook. Other activities pausing do
            // not.
            manager.onAppStop()
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(
        activity: Activity, outState: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            manager.currentActivity = null
            manager.onMainDestroyed()
            // MainActivity's teardown also drops the interstitial and all native ads.
            // onActivityCreated then makes the new instance current again.
            manager.resetInterstitial()
            manager.destroyAllNativeAds()
        }
    }

    fun showInterstitialAd(activity: Activity, onComplete: (() -> Unit)?) {
        if (adsDisabled.get()) {
            // A disabled or not-ready path still invokes onComplete synchronously, so the caller's
            // flow always continues.
            onComplete?.invoke()
            return
        }

        val currentTime = System.currentTimeMillis()
        val minEnterCount = manager.getMinAppOpenCount()
        val minActionCount = manager.getMinDownloadCount()
        val minDelay = manager.getInterstitialShowInterval()
        val checkInterval = manager.getAppOpenShowInterval()

        // Differs from the resume check: it also needs a loaded interstitial and enough downloads
        // (>=, while app opens need >), and it requires both time limits rather than either. It
        // updates neither lastInterstitialCheckTime nor enterCountAtLastInterstitial.
        val isReady = manager.isInterstitialReady() && AdConfig.appOpenCount > minEnterCount && AdConfig.downloadCount >= minActionCount && currentTime - interstitialShowTime >= minDelay && currentTime - lastInterstitialCheckTime >= checkInterval

        if (!isReady) {
            onComplete?.invoke()
            return
        }

        pendingCallback = onComplete
        // The first lambda stamps and persists interstitialShowTime when the ad shows. The second
        // runs and clears pendingCallback.
        manager.showInterstitial(activity, {
            val now = System.currentTimeMillis()
            interstitialShowTime = now
            preferences.edit().putLong("interstitial_show_time", interstitialShowTime).apply()
        }, { pendingCallback?.invoke(); pendingCallback = null })
    }
}
