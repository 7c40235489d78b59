// Stands for Google Play Billing 4.x (com.android.billingclient:billing, not served): a client
// with no store behind it. It answers UNPAID: no purchase exists, and launchBillingFlow shows
// nothing and reports USER_CANCELED to the PurchasesUpdatedListener.
// FOR TESTS ONLY: BillingClient.setTestPurchase(sku) makes the next launchBillingFlow for that SKU
// deliver a PURCHASED purchase, which queryPurchasesAsync then also returns.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(
    private val context: Context,
    private val listener: PurchasesUpdatedListener?
) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Builds even without a listener or enablePendingPurchases(); the real 4.x builder throws
         * IllegalArgumentException for either.
         */
        fun build(): BillingClient = BillingClient(context.applicationContext ?: context, listener)
    }

    @Volatile
    var connectionState: Int = ConnectionState.DISCONNECTED
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Connects at once; the listener hears OK on the main thread. */
    fun startConnection(stateListener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        mainHandler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    val isReady: Boolean get() = connectionState == ConnectionState.CONNECTED

    /**
     * No purchase screen exists: the listener hears USER_CANCELED, unless a test purchase was set
     * for the SKU, which is then bought.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) {
            return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        }
        val sku = params.skuDetails.sku
        val purchase = synchronized(Companion) {
            if (testPurchaseSku == sku) {
                testPurchaseSku = null
                Purchase(context.packageName, arrayListOf(sku), UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED)
                    .also { owned.add(it) }
            } else {
                null
            }
        }
        mainHandler.post {
            if (purchase != null) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /** Acknowledges an owned purchase; an unknown token is ITEM_NOT_OWNED. */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) {
        val purchase = synchronized(Companion) { owned.firstOrNull { it.purchaseToken == params.purchaseToken } }
        // Flips the flag on the one shared Purchase that earlier flow and query results also hold,
        // so they read acknowledged at once; a real Purchase never changes, and only a new query
        // shows it.
        purchase?.isAcknowledged = true
        val code = if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        mainHandler.post { ackListener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    /** The owned purchases of the type (only test purchases ever exist). */
    fun queryPurchasesAsync(skuType: String, purchasesListener: PurchasesResponseListener) {
        val purchases = if (skuType == SkuType.INAPP) synchronized(Companion) { ArrayList(owned) } else ArrayList()
        mainHandler.post { purchasesListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases) }
    }

    companion object {
        private var testPurchaseSku: String? = null
        private val owned = ArrayList<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /** FOR TESTS ONLY: the next billing flow for sku buys it; null clears the hook and what it bought. */
        @JvmStatic
        fun setTestPurchase(sku: String?) {
            synchronized(Companion) {
                testPurchaseSku = sku
                if (sku == null) {
                    owned.clear()
                }
            }
        }
    }
}
