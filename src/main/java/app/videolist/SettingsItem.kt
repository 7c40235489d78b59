/*
 * Mutable state of one settings row; a null checked means the row has no toggle.
 */
package app.videolist

class SettingsItem(var header: Boolean = false, var iconRes: Int?, var title: String, var description: String?, var checked: Boolean? = null, var listener: SettingsClickListener?, var disabled: Boolean = false)
