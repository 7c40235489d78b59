/*
 * Holds one native ad view, or null, for an entry of the ads map.
 */
package ads.max

class AdHolder(var adView: Any?)
