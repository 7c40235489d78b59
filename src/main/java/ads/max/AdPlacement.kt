/*
 * Names where an interstitial is shown; CLOSE is the only value.
 */
package ads.max

/** Where an interstitial is shown: CLOSE is the return to MainActivity. */
enum class AdPlacement {
    CLOSE
}
