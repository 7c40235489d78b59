// Stand-in for AppLovin MAX's loaded ad (applovin-sdk), which is not served here. The stand-in
// never loads an ad.
package com.applovin.mediation

/**
 * Has no members, unlike the real MaxAd with its getters.
 */
interface MaxAd
