/*
 * Maps the stored theme index to its primary colour resource. The entries are resource ids, to be
 * resolved with ColorUtils.getColor, and an index outside 0..11 throws.
 */
package app.util2

import com.all.social.video.downloader.R

object ResourceUtils {
    /** Primary colour of each theme, indexed by the "pref_theme_color" value 0..11. */
    val themePrimaryColors = intArrayOf(
        R.color.theme_color_0, R.color.theme_color_1, R.color.theme_color_2, R.color.theme_color_3,
        R.color.theme_color_4, R.color.theme_color_5, R.color.theme_color_6, R.color.theme_color_7,
        R.color.theme_color_8, R.color.theme_color_9, R.color.theme_color_10, R.color.theme_color_11
    )
}
