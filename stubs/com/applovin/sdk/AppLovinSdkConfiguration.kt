// Stand-in for AppLovin's SDK configuration (applovin-sdk), which is not served here: handed to
// the initialization listener, it carries nothing.
package com.applovin.sdk

/**
 * Empty, unlike the real configuration with its country code.
 */
class AppLovinSdkConfiguration
