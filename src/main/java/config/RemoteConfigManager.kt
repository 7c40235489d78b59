/*
 * Fans one config update out to every registered provider, in the order they were registered;
 * adding a provider while update runs makes the loop throw.
 */
package config

object RemoteConfigManager {
    val providers = ArrayList<ConfigProvider>()

    /** Hands every provider the current values. */
    fun update(fetched: Boolean) {
        for (provider in providers) {
            provider.applyRemoteConfig(fetched, ConfigReader)
        }
    }
}
