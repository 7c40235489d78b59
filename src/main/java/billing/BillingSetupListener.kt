/*
 * Waits for billing setup and then for the given task before IAPManager reads purchases; a failed
 * setup or a disconnect starts nothing.
 */
package billing

import app.iap.IAPManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.gms.tasks.Task

/**
 * Once billing is set up and the remote config init task has completed, the SKU details and the
 * owned purchases are read (IAPManager.onTaskComplete).
 */
class BillingSetupListener(
    private val manager: IAPManager,
    private val task: Task<Any?>
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // If the task has already completed, the listener still runs with the finished task;
            // otherwise it runs when the task ends.
            task.addOnCompleteListener { IAPManager.onTaskComplete(manager, it) }
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
