/*
 * Lists the parser modules' config providers, re-read from AppSettings.parsers on every access.
 */
package modules

import app.settings.AppSettings
import config.ConfigProvider

/** The config providers of the parser modules. */
object ModuleConfigs {
    val providers: List<ConfigProvider> get() = AppSettings.parsers
}
