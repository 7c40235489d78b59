/*
 * Names the interstitial show formats; CLOSE is the only value.
 */
package ads.max

/** How an interstitial is shown: CLOSE is the one shown on returning to the app. */
enum class AdFormat {
    CLOSE
}
