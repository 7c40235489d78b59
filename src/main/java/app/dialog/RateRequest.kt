/*
 * Picks the real or the fake review manager once, at construction, and holds the review info that
 * callers preload.
 */
package app.dialog

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager

/**
 * In-app review helper: the review manager and the review info preloaded for the rate prompt.
 * Without the Play Store on the device the library's FakeReviewManager stands in.
 */
class RateRequest(context: Context) {
    val reviewManager: ReviewManager =
        if (hasPlayStore(context)) ReviewManagerFactory.create(context) else FakeReviewManager(context)

    /**
     * Null until a caller stores it; nothing here requests it.
     */
    @JvmField
    var reviewInfo: ReviewInfo? = null

    private fun hasPlayStore(context: Context): Boolean = try {
        // The returned info is not needed: getPackageInfo throws NameNotFoundException when the
        // Play Store package is absent, which makes the answer false.
        context.packageManager.getPackageInfo("com.android.vending", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
