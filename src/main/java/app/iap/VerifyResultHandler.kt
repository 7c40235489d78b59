/*
 * Called with the verify request's status code and body.
 */
package app.iap

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.Purchase
import org.json.JSONObject

/**
 * Turns the verify server's reply into a purchase state and hands it to callback on the main
 * thread. The reply is JSON with "purchaseState" as the Play Developer API gives it (0 purchased,
 * 1 canceled, 2 pending). Without a readable reply the state the store reported stands.
 */
class VerifyResultHandler(
    private val callback: (Int) -> Unit,
    private val manager: IAPManager,
    private val purchase: Purchase
) : (Int, String) -> Unit {
    override fun invoke(code: Int, body: String) {
        var state = purchase.purchaseState
        // Any code other than 200 keeps the state the store reported.
        if (code == 200) {
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (json != null && json.has("purchaseState")) {
                // Example: {"purchaseState":0} gives PURCHASED and 2 gives PENDING. A value of 1,
                // or a non-number read as -1, gives UNSPECIFIED_STATE. A missing key or an
                // unreadable body keeps the store's state.
                state = when (json.optInt("purchaseState", -1)) {
                    0 -> Purchase.PurchaseState.PURCHASED
                    2 -> Purchase.PurchaseState.PENDING
                    else -> Purchase.PurchaseState.UNSPECIFIED_STATE
                }
            }
        }
        // Posted even when nothing changed, so callback always runs exactly once, on the main
        // thread.
        Handler(Looper.getMainLooper()).post { callback(state) }
    }
}
