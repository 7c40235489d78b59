/*
 * Sets the button from hasPremiumAccess on every purchase change, so it shows again if premium
 * access is lost; the SKU list is ignored.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.iap.IAPManager

/** Hides Home's remove-ads button once the purchase gives premium access. */
class PurchasedSkusObserver(private val billingManager: IAPManager, private val fragment: HomeFragment) :
    Observer<ArrayList<String>> {
    override fun onChanged(value: ArrayList<String>) {
        fragment.binding.removeAdsButton.visibility =
            if (billingManager.hasPremiumAccess()) View.GONE else View.VISIBLE
    }
}
