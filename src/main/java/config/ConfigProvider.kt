/*
 * Contract for modules that supply remote config defaults and receive the fetched values.
 */
package config

/** Something that gives remote config defaults and takes the values back once known. */
interface ConfigProvider {
    fun getDefaults(): Map<String, Any>

    fun applyRemoteConfig(fetched: Boolean, reader: ConfigReader)
}
