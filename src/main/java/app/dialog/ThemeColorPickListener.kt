/*
 * Callback a theme picker uses to report the index of the picked colour.
 */
package app.dialog

/**
 * Told the index of the colour picked in a ThemePickerView.
 */
interface ThemeColorPickListener {
    fun onColorPicked(color: Int)
}
