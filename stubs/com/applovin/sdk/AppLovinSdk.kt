// Stand-in for AppLovin's SDK entry point (applovin-sdk), which is not served here: there is no
// ad network behind it, so initialization has nothing to start and only reports completion.
// FOR TESTS ONLY: AppLovinSdk.testFill makes ad loads fill with a placeholder instead of no fill.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * mediationProvider is only stored here; the real SDK reads it to pick its mediation.
 */
class AppLovinSdk private constructor() {
    /** The mediation provider chosen before initialization ("max"). */
    var mediationProvider: String? = null

    /** Told once initialization is over. */
    interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        private val instance = AppLovinSdk()

        /**
         * FOR TESTS ONLY: while true, loads fill with a placeholder (a native ad view with its parts
         * left empty; an interstitial that closes as soon as it shows) instead of reporting no fill.
         */
        @Volatile
        @JvmStatic
        var testFill = false

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance

        /** Reports completion to [listener] on the main thread. */
        @JvmStatic
        fun initializeSdk(context: Context, listener: SdkInitializationListener?) {
            Handler(Looper.getMainLooper()).post {
                listener?.onSdkInitialized(AppLovinSdkConfiguration())
            }
        }
    }
}
