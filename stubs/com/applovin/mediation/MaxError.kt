// Stand-in for AppLovin MAX's ad error (applovin-sdk), which is not served here. The stand-in
// reports only "no fill".
package com.applovin.mediation

/**
 * No getCode or getMessage here, unlike the real MaxError.
 */
interface MaxError

/** The error of every load: no ad network stands behind the stand-in. */
internal object NoFillError : MaxError {
    override fun toString(): String = "MaxError(code=204, message=No Fill)"
}
