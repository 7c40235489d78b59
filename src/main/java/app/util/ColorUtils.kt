/*
 * Resolves colour resource ids to colour ints through ContextCompat, which also works on API
 * levels that lack the themed Context.getColor.
 */
package app.util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorUtils {
    /** The colour value of a colour resource, for the context's theme. */
    fun getColor(context: Context, @ColorRes colorRes: Int): Int {
        return ContextCompat.getColor(context, colorRes)
    }
}
