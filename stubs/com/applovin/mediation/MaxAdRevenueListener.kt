// Stand-in for AppLovin MAX's revenue listener (applovin-sdk), which is not served here. The
// stand-in shows no ad, so it never reports revenue.
package com.applovin.mediation

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
