// Stands for the billing-ktx extensions of Google Play Billing 4.x (not served).
package com.android.billingclient.api

/**
 * Details for each asked SKU of the type while connected (no prices: there is no store);
 * SERVICE_DISCONNECTED otherwise.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    if (!isReady) {
        return SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null)
    }
    // Every SKU gets details; the real store leaves out unknown ones.
    return SkuDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        params.skusList.map { SkuDetails(it, params.skuType) }
    )
}
