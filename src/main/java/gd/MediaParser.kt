/*
 * Base for site parsers, each also a config provider. matchesUrl decides which parser gets a link,
 * and parseURL does the work.
 */
package gd

import config.ConfigProvider

/**
 * A site parser. parseURL stores its CheckResult with AppSettings.put under the URL it was given.
 */
abstract class MediaParser : ConfigProvider {
    abstract fun getSourceName(): String

    abstract fun matchesUrl(url: String): Boolean

    abstract fun parseURL(url: String)

    /** Stops any page load still running for the last parseURL. */
    open fun cancel() {}
}
