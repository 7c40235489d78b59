/*
 * Passes a permission check straight through to ContextCompat, so callers get its result
 * unchanged.
 */
package compat

import android.content.Context
import androidx.core.content.ContextCompat

object PermissionCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as ContextCompat gives it. */
    fun checkSelfPermission(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)
}
