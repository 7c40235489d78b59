package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import app.core.AppContext
import app.dialog.RateRequest
import stats.AdConfig
import app.util2.StoreOpener
import com.all.social.video.downloader.R

/**
 * Rate prompt. A rateRequest with preloaded review info enables the in-app review flow; otherwise
 * rating falls back to the store page.
 */
class RateAppDialogFragment @JvmOverloads constructor(private val rateRequest: RateRequest? = null) : DialogFragment(), DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity = this.activity
        if (activity != null) {
            // The positive button rates, the negative says no and the neutral asks later.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    if (rateRequest != null) {
                        val reviewManager = rateRequest.reviewManager
                        val reviewInfo = rateRequest.reviewInfo
                        // The review flow needs the preloaded review info; if it is missing, the
                        // store page opens and the activity finishes.
                        if (reviewInfo != null) {
                            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener { task ->
                                // A failed review flow sends the user to the store page; either
                                // way the activity then finishes.
                                if (!task.isSuccessful) {
                                    StoreOpener.openAppStore(activity.baseContext)
                                }
                                activity.finish()
                            }
                            // This is logged when the review flow starts.
                            val bundle = Bundle().apply { putString("phase", "rate") }
                            try {
                                FirebaseAnalytics.getInstance(AppContext.instance).logEvent("popup_rating", bundle)
                            } catch (ignored: Throwable) {
                            }
                        } else {
                            StoreOpener.openAppStore(activity.baseContext)
                            activity.finish()
                        }
                    } else {
                        // Without a request the store opens, but the activity is left running.
                        StoreOpener.openAppStore(activity.baseContext)
                    }
                    // has_rated is set on every rate path, even if no review is completed.
                    AdConfig.preferences.edit().putBoolean("has_rated", true).apply()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Declining also sets has_rated, so both choices stop further prompts; "ask
                    // later" leaves it unset.
                    AdConfig.preferences.edit().putBoolean("has_rated", true).apply()
                    activity.finish()
                }
                DialogInterface.BUTTON_NEUTRAL -> activity.finish()
            }
        } else {
            // The fragment is detached, so the dialog is only closed.
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Not cancelable, so the user must pick one of the three buttons.
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                .setTitle(R.string.ask_rate_title)
                .setMessage(R.string.ask_rate_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.ask_rate_button_no, this)
                .setNeutralButton(R.string.ask_rate_button_ask_late, this)
                .setPositiveButton(R.string.ask_rate_button_rate, this)
        val dialog = builder.create()
        // The fragment's own setting is applied to the dialog over the builder's.
        isCancelable = false
        // Style 0 bolds the rate button and recolors the no button.
        dialog.setOnShowListener(DialogButtonStyler(dialog, 0))
        return dialog
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
