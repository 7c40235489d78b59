/*
 * Tracks which in-app products the user owns, saves them in private preferences and sets the ad
 * premium flag from them. Purchases arrive from the billing client's update listener or from
 * queryPurchases and pass through handlePurchase. That method acknowledges a purchase if needed,
 * then calls verifyPurchase, which either trusts the store's purchase state or posts the purchase
 * to a remote verification URL. Both paths end in applyVerifiedPurchase, which adds or removes
 * SKUs and saves them. querySkuDetails must fill the cached details before launchBillingFlow can
 * start a purchase, and remote config can override the SKU, the URL and the interval.
 */
package app.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.video.downloader.ads.AdsManager
import config.ConfigProvider
import config.ConfigReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.HttpHelper
import app.util2.ResponseCallback
import app.util2.StringRequestBody
import okhttp3.Request
import org.json.JSONObject

class IAPManager(
    context: Context,
) : ConfigProvider {

    /**
     * This preferences file holds the owned SKU set and the time of the last server verification,
     * in milliseconds.
     */
    private val prefs = context.getSharedPreferences("app_iap", Context.MODE_PRIVATE)

    var removeAdsSku: String = "getitdone.social.video.downloader.remove_ads"
    private var verifyInAppUrl: String = ""
    /**
     * Seconds between server verifications; 600 is ten minutes, the same as the default in
     * getDefaults.
     */
    private var verifyInterval: Long = 600

    private var lastVerifyTime: Long = 0
    private val skuDetailsList = mutableListOf<SkuDetails>()

    /**
     * Observers learn of changes only when value is reassigned, because the list is changed in
     * place; this is why the code assigns the value to itself after edits.
     */
    val purchasedSkus = MutableLiveData<ArrayList<String>>(arrayListOf())

    /**
     * Purchases reported here always get server verification; a response code other than OK
     * changes nothing.
     */
    private val purchaseListener = PurchasesUpdatedListener { result, purchases ->
        val noError = result.responseCode == BillingClient.BillingResponseCode.OK
        val after = purchases ?: emptyList()
        log("OnPurchasesUpdatedListener result ${result.responseCode} before $noError after $after")
        if (noError) {
            for (purchase in after) {
                handlePurchase(purchase, true)
            }
        }
    }

    init {
        Handler(Looper.getMainLooper())
        context.applicationContext
        purchasedSkus.value?.clear()
        // Restores the owned SKUs from the last save, so premium status is known before any store
        // query; addPurchasedSku keeps the list free of duplicates.
        val savedSkus = prefs.getStringSet("inapp_purchased_skus", emptySet())!!
        for (sku in savedSkus) {
            addPurchasedSku(sku)
        }
        AdsManager.setPremium(hasPremiumAccess())
        // queryPurchases compares against this value to decide whether enough time has passed for
        // another server check.
        lastVerifyTime = prefs.getLong("verify_purchase_time", 0L)
        // Assigns the same list again so observers are told about the restored SKUs.
        purchasedSkus.value = purchasedSkus.value
    }

    val billingClient: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(purchaseListener)
        .build()

    // Debug log hook; prints nothing in this build.
    @Suppress("UNUSED_PARAMETER")
    private fun log(msg: String) {
    }

    /**
     * Stores a set copy, so order and duplicates are not kept, then posts the list to observers
     * again.
     */
    private fun savePurchasedSkus() {
        prefs.edit()
            .putStringSet("inapp_purchased_skus", purchasedSkus.value!!.toSet())
            .apply()
        purchasedSkus.value = purchasedSkus.value
    }


    /**
     * Passes -1 to the listener when the store accepts the acknowledgement and 1 otherwise.
     */
    fun acknowledgePurchase(purchase: Purchase, listener: (Int) -> Unit) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { code ->
            listener(if (code.responseCode == BillingClient.BillingResponseCode.OK)
                -1 else 1)
        }
    }


    fun verifyPurchase(purchase: Purchase, serverVerify: Boolean) {
        // Without server verification, the store's own state decides: PURCHASED adds the SKUs, and
        // any other state removes them.
        val localVerifyResult = purchase.purchaseState
        if (!serverVerify) {
            applyVerifiedPurchase(purchase, localVerifyResult)
            return
        }
        // The verification time is saved only after a server reply has been applied, not on the
        // local path.
        val callback: (Int) -> Unit = { verifyResult ->
            log("verifyPurchase result before $verifyResult , $purchasedSkus")
            applyVerifiedPurchase(purchase, verifyResult)
            log("verifyPurchase result after $verifyResult , $purchasedSkus")
            prefs.edit().putLong("verify_purchase_time", System.currentTimeMillis()).apply()
        }
        val url = verifyInAppUrl
        val paramJson = JSONObject().apply {
            put("packageName", purchase.packageName)
            // Only the first SKU of the purchase is sent to the server.
            put("sku", purchase.skus.first())
            put("purchaseToken", purchase.purchaseToken)
        }.toString()
        val headers = hashMapOf("Content-Type" to "application/json; charset=utf-8")
        // Receives the HTTP response and calls back with a state value, which
        // applyVerifiedPurchase compares against PURCHASED.
        val resultHandler = VerifyResultHandler(callback, this, purchase)
        // Server-side verification request
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        for ((key, value) in headers) {
            requestBuilder.addHeader(key, value)
        }
        // The content type stays empty if the header map lacks one; with the map built above it is
        // always present.
        var contentType = ""
        if (headers.containsKey("Content-Type")) {
            contentType = headers["Content-Type"]!!
        }
        requestBuilder.method("POST", StringRequestBody(contentType, paramJson))
        HttpHelper.client.newCall(requestBuilder.build()).enqueue(ResponseCallback(resultHandler))
    }

    /**
     * Any result other than PURCHASED removes every SKU of the purchase, so a failed check takes
     * away premium access.
     */
    private fun applyVerifiedPurchase(purchase: Purchase, verifyResult: Int) {
        if (verifyResult == Purchase.PurchaseState.PURCHASED) {
            purchase.skus.forEach { sku ->
                addPurchasedSku(sku)
            }
        } else {
            purchase.skus.forEach { sku ->
                if (purchasedSkus.value?.contains(sku) == true) {
                    purchasedSkus.value?.remove(sku)
                }
            }
        }
        savePurchasedSkus()
    }

    fun handlePurchase(purchase: Purchase, serverVerify: Boolean) {
        log("handlePurchase $purchase , ${purchase.purchaseState} , ${purchase.isAcknowledged}")
        // Verification runs once the acknowledgement callback arrives, whatever code that callback
        // reports.
        if (!purchase.isAcknowledged) {
            acknowledgePurchase(purchase) {
                verifyPurchase(purchase, serverVerify)
            }
        } else {
            verifyPurchase(purchase, serverVerify)
        }
    }

    fun addPurchasedSku(sku: String) {
        if (purchasedSkus.value?.contains(sku) != true) {
            purchasedSkus.value?.add(sku)
        }
    }

    /**
     * Strips the package prefix before matching, so both a prefixed "premium_year" and a bare
     * "remove_ads" grant access; any other SKU does not.
     */
    fun hasPremiumAccess(): Boolean {
        return purchasedSkus.value!!.any {
            var sku = it
            if (sku.startsWith("getitdone.social.video.downloader.")) {
                sku = sku.replace("getitdone.social.video.downloader.", "")
            }
            sku.startsWith("premium") || sku.startsWith("remove_ads")
        }
    }

    override fun getDefaults(): Map<String, Any> {
        return mapOf(
            "remove_ads_sku" to "getitdone.social.video.downloader.remove_ads",
            "verify_in_app_url" to "https://functions.example/verify_inapp",
            "verify_internal" to TimeUnit.MINUTES.toSeconds(10),
        )
    }

    override fun applyRemoteConfig(configChanged: Boolean, listener: ConfigReader) {
        listener.getString("verify_in_app_url").takeIf { it.isNotEmpty() }?.let { verifyInAppUrl = it }
        listener.getString("remove_ads_sku").takeIf { it.isNotEmpty() }?.let { removeAdsSku = it }
        // The interval comes straight from Firebase remote config rather than through listener,
        // and a value of zero or below keeps the current one.
        Firebase.remoteConfig.getLong("verify_internal").takeIf { it > 0 }?.let { verifyInterval = it }
    }

    fun launchBillingFlow(activity: Activity) {
        // Returns without doing anything until querySkuDetails has cached details for the current
        // removeAdsSku.
        val skuDetails = skuDetailsList.firstOrNull { it.sku == removeAdsSku }
        skuDetails ?: return
        val billingResult = billingClient.launchBillingFlow(activity,
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        )
        log("launchBillingFlow $removeAdsSku , ${billingResult.responseCode}")
    }

    /**
     * Reads the purchases the store already holds. The server check runs again only once
     * verify_internal seconds have passed since the last one.
     */
    fun queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // For example, with the default 600 seconds and a last check 11 minutes ago,
                // 660000 ms is at least 600000 ms, so each purchase is verified on the server;
                // after only 5 minutes, the local state alone is used.
                val serverVerify = System.currentTimeMillis() - lastVerifyTime >= TimeUnit.SECONDS.toMillis(verifyInterval)
                for (purchase in purchases) {
                    handlePurchase(purchase, serverVerify)
                }
            }
        }
    }

    /**
     * Asks only for removeAdsSku, so calling this after remote config has been applied picks up an
     * overridden SKU.
     */
    suspend fun querySkuDetails() {
        val skuList = arrayListOf(removeAdsSku)
        val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        log("querySkuDetails ${skuDetailsResult.billingResult?.responseCode} , ${skuDetailsResult.skuDetailsList}")
        // The old cache is cleared before the result is checked, so a failed query leaves no
        // details cached.
        if (skuDetailsList.isNotEmpty()) {
            skuDetailsList.clear()
        }
        if (skuDetailsResult.billingResult?.responseCode == 0) {
            skuDetailsResult.skuDetailsList?.let {
                skuDetailsList.addAll(it)
            }
        }
    }


    companion object {
        @JvmStatic
        fun onTaskComplete(manager: IAPManager, task: Task<*>) {
            // SKU details load in the background while purchases are queried right away; neither
            // call waits for the other.
            GlobalScope.launch {
                manager.querySkuDetails()
            }
            manager.queryPurchases()
        }
    }

}
