/*
 * Callback for a theme colour choice; position is the index of the chosen theme.
 */
package app.videolist

/**
 * Told which theme colour the user picked in the settings themes row (0 = AppTheme).
 */
interface ColorSelectListener {
    fun onColorSelected(position: Int)
}
