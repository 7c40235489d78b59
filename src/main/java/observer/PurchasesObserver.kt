/*
 * Switches ads on or off whenever the purchase list changes. The premium state comes from the
 * manager, not from the list passed in.
 */
package observer

import androidx.lifecycle.Observer
import app.iap.IAPManager
import com.video.downloader.ads.AdsManager

/** Turns ads off while a premium purchase is held. */
class PurchasesObserver(private val manager: IAPManager) : Observer<ArrayList<String>> {
    override fun onChanged(value: ArrayList<String>) {
        AdsManager.setPremium(manager.hasPremiumAccess())
    }
}
