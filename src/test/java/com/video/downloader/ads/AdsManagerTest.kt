/*
 * Drives AdsManager and its MaxAdsManager through a Robolectric MainActivity. The tests check when
 * an interstitial shows and when its callback runs, how screens publish and release native ad
 * slots, and which remote config values are taken. AdsManager lives for the whole process, so
 * every test starts from the defaults captured in setUp. tearDown then hands those defaults back,
 * turns premium and AppLovinSdk.testFill off, and clears slots and interstitials, so nothing a
 * test loaded or changed reaches the next one.
 */
package com.video.downloader.ads

import ads.max.MaxAdsManager
import androidx.fragment.app.Fragment
import app.ui.DownloadedHistoryFragment
import app.ui.HomeFragment
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.video.downloader.activity.LoginActivity
import com.video.downloader.activity.MainActivity
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import config.ConfigReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import testsupport.StandIns.settle

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    /**
     * A getter, so each read casts whatever manager AdsManager holds at that moment; the cast
     * throws if that manager is not a MaxAdsManager.
     */
    private val max get() = AdsManager.manager as MaxAdsManager
    private lateinit var saved: Map<String, Any>
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Captured before any test changes config, so tearDown and enableInterstitial both build
        // on the same untouched values.
        saved = AdsManager.getDefaults()
        clearAds()
    }

    @After
    fun tearDown() {
        // Puts back the two switches tests flip, then restores the saved config, then drops any ad
        // loaded meanwhile.
        AppLovinSdk.testFill = false
        AdsManager.setPremium(false)
        applyConfig(saved)
        clearAds()
    }

    /** What MainActivity's destroy does: no slot or interstitial is kept for another test. */
    private fun clearAds() {
        // Slots first, then the interstitial, so neither a native ad nor a loaded interstitial
        // survives into the next test.
        AdsManager.manager.destroyAllNativeAds()
        AdsManager.manager.resetInterstitial()
    }

    /** Hands AdsManager remote values the way RemoteConfigManager does. */
    private fun applyConfig(values: Map<String, Any>) {
        // The values are set as Remote Config defaults, then AdsManager is asked to apply them
        // through ConfigReader.
        Firebase.remoteConfig.setDefaultsAsync(values)
        AdsManager.applyRemoteConfig(true, ConfigReader)
    }

    /**
     * Replaces only max_interstitial_ads in the saved map. The JSON is built from enabled,
     * zero-minimum base pairs followed by the given pairs. A duplicate key keeps its last value,
     * so a given pair overrides a base one; "interval_show" to 15000, for example, is simply
     * added.
     */
    private fun enableInterstitial(vararg values: Pair<String, Any>) =
        applyConfig(saved + ("max_interstitial_ads" to JSONObject(mapOf("id" to "test", "enable" to true, "min_app_open" to 0, "min_download_count" to 0, *values)).toString()))

    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(300) // Home's delayed clipboard read
    }

    /**
     * Returns null both when no fragment has the tag and when it has another type, thanks to the
     * safe cast.
     */
    private inline fun <reified T : Fragment> shown(tag: String): T? =
        main.get().supportFragmentManager.findFragmentByTag(tag) as? T

    /**
     * Null while Home is not shown or its list has no adapter yet, so settle can poll it without
     * throwing.
     */
    private fun homeAds() = shown<HomeFragment>("FragmentHome")?.binding?.rvList?.adapter as DownloadMediaInfoTaskAdapter?

    @Test
    fun interstitialRulesEachEndInTheCallback() {
        enableInterstitial("interval_show" to 15000, "interval_show_with_app_open" to 0)
        start()
        val activity = main.get()
        var runs = 0
        // Waits for initialization and at least one retry, so the first show below meets an
        // interstitial that is not ready.
        assertTrue(settle { AdsManager.initialized.get() && max.retryCount > 0 })

        // Every rule holds but the interstitial is still loading: the show fails, at once.
        AdsManager.showAdsForActivity(activity)
        assertFalse(max.isInterstitialReady())
        // The callback runs before showInterstitialAd returns, so runs is already 1 on the next
        // line.
        AdsManager.showInterstitialAd(activity) { runs++ }
        assertEquals(1, runs)

        // Shown: the callback waits for the return to MainActivity.
        AppLovinSdk.testFill = true
        // With testFill on, the pending retry now loads an ad that reports ready.
        assertTrue(settle { max.interstitialAd?.isReady == true })
        AdsManager.showInterstitialAd(activity) { runs++ }
        settle(300)
        assertEquals(1, runs)
        // The show time is stored, and with interval_show at 15000 ms it makes the next show below
        // too soon.
        assertTrue(AdsManager.preferences.getLong("interstitial_show_time", 0) > 0)
        main.pause().resume()
        assertEquals(2, runs)

        // Loaded again, but too soon after the last one: at once.
        assertTrue(settle { max.interstitialAd?.isReady == true })
        // Ready again, but within the 15000 ms interval of the stored show time, so the callback
        // runs at once.
        AdsManager.showInterstitialAd(activity) { runs++ }
        assertEquals(3, runs)

        // Ads off: at once.
        AdsManager.setPremium(true)
        AdsManager.showInterstitialAd(activity) { runs++ }
        assertEquals(4, runs)
        // The premium show already ran its callback, so a return to MainActivity must not run it a
        // second time.
        main.pause().resume()
        assertEquals(4, runs)
    }

    @Test
    fun closeInterstitialOnReturnSkipsBypassActivities() {
        // Both intervals are 0, so only whether an ad is loaded decides a show on return.
        enableInterstitial("interval_show" to 0, "interval_show_with_app_open" to 0)
        AppLovinSdk.testFill = true
        start()
        assertTrue(settle { max.interstitialAd?.isReady == true })
        val loaded = max.interstitialAd
        val enters = AdsManager.appEnterCount

        // Back from the login screen: no enter counted, nothing shown.
        main.pause()
        // The login screen is built while main is paused and left paused when main resumes, as on
        // a return from LoginActivity.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().pause()
        main.resume()
        login.stop().destroy()
        settle(300)
        assertEquals(enters, AdsManager.appEnterCount)
        assertSame(loaded, max.interstitialAd)

        // A plain return counts an enter and shows the loaded interstitial; the next one loads.
        main.pause().resume()
        // Checks the persisted app_enter_count, not just the in-memory field, after one plain
        // return.
        assertEquals(enters + 1, AdsManager.preferences.getLong("app_enter_count", 0))
        assertTrue(settle { max.interstitialAd?.isReady == true })
        assertNotSame(loaded, max.interstitialAd)
    }

    @Test
    fun nativeSlotsArePublishedAndReleasedByTheirScreens() {
        AppLovinSdk.testFill = true
        start()
        assertTrue(settle { homeAds()?.adItem != null })
        assertTrue(homeAds()!!.adItem!!.adView is MaxNativeAdView)
        assertEquals(6, homeAds()!!.getItemViewType(0))

        // From now on loads find no ad, so a released slot stays empty.
        AppLovinSdk.testFill = false
        // Opening History while loads find nothing shows whether a screen takes over an existing
        // ad or needs a new one.
        shown<HomeFragment>("FragmentHome")!!.binding.historyButton.performClick()
        val history = { shown<DownloadedHistoryFragment>("FragmentDownloadedHistory") }
        assertTrue(settle { history()?.isResumed == true })
        settle(300)
        // History's adapter holds a MaxNativeAdView while index 0 of adsLiveData is already null.
        assertTrue((history()!!.binding.rvList.adapter as DownloadMediaInfoTaskAdapter).adItem!!.adView is MaxNativeAdView)
        assertNull(max.adsLiveData.value!![0])

        // After going back, Home is expected to hold no ad and index 1 to be empty too; with
        // testFill off nothing refills it.
        main.get().onBackPressed()
        assertTrue(settle { homeAds() != null })
        settle(300)
        assertNull(homeAds()!!.adItem)
        assertNull(max.adsLiveData.value!![1])
    }

    @Test
    fun remoteConfigReplacesOnlyValuesNamingTheirNetwork() {
        val interval = max.getInterstitialShowInterval()
        applyConfig(saved + mapOf(
            "ads_mediation_config" to """{"show_inter_button_download":false}""",
            "max_interstitial_ads" to """{"interval_show":1}"""
        ))
        // Without a mediation key the whole ads_mediation_config object is ignored, so the value
        // keeps its default true. Likewise, an interstitial object without an id leaves the
        // interval as it was.
        assertEquals(true, AdsManager.defaultConfig["show_inter_button_download"])
        assertEquals(interval, max.getInterstitialShowInterval())

        applyConfig(saved + mapOf(
            "ads_mediation_config" to """{"mediation":"max","show_inter_button_download":false}""",
            "max_interstitial_ads" to """{"id":"x","interval_show":1}"""
        ))
        // Naming max and giving an id makes both objects apply: the flag turns false and
        // interval_show 1 reads back as 1L.
        assertEquals(false, AdsManager.defaultConfig["show_inter_button_download"])
        assertEquals(1L, max.getInterstitialShowInterval())
        assertEquals(1, max.getMinAppOpenCount())
    }
}
