/*
 * Robolectric tests of the remove-ads purchase as MainActivity's billingManager handles it.
 * BillingClient.setTestPurchase sets which SKU the store reports as bought. A loopback HttpServer
 * at /verify answers each request with verifyCode and a purchaseState of verifyState. start()
 * launches the activity, then points the "verify_in_app_url" remote config default at that server
 * and applies it to the billing manager. Tests click the remove-ads entries in Home, History and
 * Settings, then check that the buttons hide, ads disappear and the state survives a new activity.
 * tearDown resets the static test switches and stops the server.
 */
package app.iap

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.DownloadedHistoryFragment
import app.ui.HomeFragment
import app.ui.SettingsFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.sun.net.httpserver.HttpServer
import com.video.downloader.activity.MainActivity
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import com.video.downloader.ads.AdsManager
import config.ConfigReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import testsupport.StandIns.settle
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class IAPManagerTest {
    private val sku = "getitdone.social.video.downloader.remove_ads"
    private lateinit var main: ActivityController<MainActivity>
    /**
     * A getter, so after a second start() it reaches the new activity's billing manager.
     */
    private val billing get() = main.get().billingManager!!

    /** The purchase verify server: answers [verifyCode] with the Play purchaseState [verifyState]. */
    private var verifyCode = 200
    /**
     * Both values are read on each request, so a test can change the answer between verifications.
     */
    private var verifyState = 0
    /**
     * The server starts as each test instance is built, on a free port, and tearDown stops it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/verify") { exchange ->
            val body = """{"purchaseState":$verifyState}""".toByteArray()
            exchange.sendResponseHeaders(verifyCode, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @Before
    fun setUp() = BillingClient.setTestPurchase(null)

    @After
    fun tearDown() {
        BillingClient.setTestPurchase(null)
        // These are static, so they are reset here or they would carry over into the next test.
        AppLovinSdk.testFill = false
        AdsManager.setPremium(false)
        server.stop(0)
    }

    /** Starts MainActivity, its IAPManager verifying purchases with the server above. */
    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(300) // Home's delayed clipboard read
        // The URL is set after setup() and pushed in through applyRemoteConfig, so verification
        // goes to this test's port.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("verify_in_app_url" to "http://127.0.0.1:${server.address.port}/verify"))
        billing.applyRemoteConfig(true, ConfigReader)
    }

    private inline fun <reified T : Fragment> shown(tag: String): T? =
        main.get().supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed } as? T

    private fun home() = shown<HomeFragment>("FragmentHome")!!

    private fun history(): DownloadedHistoryFragment {
        home().binding.historyButton.performClick()
        assertTrue(settle { shown<DownloadedHistoryFragment>("FragmentDownloadedHistory") != null })
        return shown("FragmentDownloadedHistory")!!
    }

    /** Clicks until the purchase lands: a button does nothing before the SKU details arrive. */
    private fun buyWith(click: () -> Unit) {
        BillingClient.setTestPurchase(sku)
        // The click runs inside the predicate, repeating until premium access is granted.
        assertTrue(settle { click(); billing.hasPremiumAccess() })
    }

    @Test
    fun purchaseFromHomeRemovesButtonsAndAdsAndIsKeptAfterRestart() {
        // Fills ads so Home's adapter gets an ad item to remove.
        AppLovinSdk.testFill = true
        start()
        val ads = { home().binding.rvList.adapter as DownloadMediaInfoTaskAdapter }
        assertTrue(settle { ads().adItem != null })

        buyWith { home().binding.removeAdsButton.performClick() }
        settle(300)
        assertEquals(View.GONE, home().binding.removeAdsButton.visibility)
        assertTrue(AdsManager.adsDisabled.get())
        assertNull(ads().adItem)

        start() // a new process: the old activity just stays behind
        settle(500)
        assertEquals(View.GONE, home().binding.removeAdsButton.visibility)
        assertNull(ads().adItem)
        assertEquals(View.GONE, history().binding.btnRemoveAds.visibility)
    }

    @Test
    fun historyAndSettingsButtonsStartThePurchase() {
        start()
        val history = history()
        buyWith { history.binding.btnRemoveAds.performClick() }
        settle(300)
        assertEquals(View.GONE, history.binding.btnRemoveAds.visibility)

        // Store and app forget it; a restart shows the Settings row again.
        BillingClient.setTestPurchase(null)
        // Clearing the "app_iap" preferences and the store purchase leaves no record of the
        // purchase, so the Settings row must come back.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_iap", Context.MODE_PRIVATE).edit().clear().commit()
        start()
        home().binding.settingsButton.performClick()
        // The list is looked up again on each call, since the row shows up only after Settings is
        // resumed and bound.
        val row = {
            val list = shown<SettingsFragment>("FragmentSettings")?.binding?.recyclerView
            (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }
                .firstOrNull { it.hasText("Remove ads") }
        }
        assertTrue(settle { row() != null })
        buyWith { row()?.performClick() }
        assertTrue(settle { row() == null })
    }

    /**
     * Searches recursively for a TextView whose text is exactly the given string.
     */
    private fun View.hasText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).hasText(text) }
        else -> false
    }

    @Test
    fun verifyTakesTheServerAnswerElseTheStoreState() {
        start()
        val bought = Purchase("com.all.social.video.downloader", arrayListOf(sku), "token", Purchase.PurchaseState.PURCHASED)
        // The server answers 200 with purchaseState 0, which grants premium access.
        billing.verifyPurchase(bought, true)
        assertTrue(settle { billing.hasPremiumAccess() })

        // purchaseState 1 from the server takes access away again, even though the purchase says
        // PURCHASED.
        verifyState = 1 // refunded
        billing.verifyPurchase(bought, true)
        assertTrue(settle { !billing.hasPremiumAccess() })

        // On a 500 the server answer is ignored and the purchase's own PURCHASED state counts, so
        // access returns while verifyState is still 1.
        verifyCode = 500
        billing.verifyPurchase(bought, true)
        assertTrue(settle { billing.hasPremiumAccess() })

        val pending = Purchase("com.all.social.video.downloader", arrayListOf(sku), "token2", Purchase.PurchaseState.PENDING)
        billing.verifyPurchase(pending, false)
        // A PENDING purchase gives no access, checked right away without waiting.
        assertFalse(billing.hasPremiumAccess())
    }
}
