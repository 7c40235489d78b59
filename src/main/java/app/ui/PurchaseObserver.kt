/*
 * Removes the two Settings rows by their displayed titles once billing reports premium. The
 * purchase list itself is not read, and changes without premium leave the rows.
 */
package app.ui

import android.content.Context
import androidx.lifecycle.Observer
import app.iap.IAPManager
import com.all.social.video.downloader.R

/**
 * Drops the "Remove ads" row and its "Upgrade" header from Settings once a premium purchase is
 * known. Removing a title that is not shown does nothing.
 */
class PurchaseObserver(
    private val billingManager: IAPManager,
    private val host: SettingsFragment,
    private val context: Context
) : Observer<ArrayList<String>> {
    override fun onChanged(value: ArrayList<String>) {
        if (billingManager.hasPremiumAccess()) {
            // Titles must match the adapter's text exactly, in the current locale.
            host.adapter.removeItem(context.getString(R.string.settings_remove_ads))
            host.adapter.removeItem(context.getString(R.string.settings_group_upgrade))
        }
    }
}
