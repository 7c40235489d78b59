/*
 * Shows the unsupported-link sheet and routes both of its buttons through one dismiss listener.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.all.social.video.downloader.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Tells the user the link is not supported. Close only dismisses; "How to download" dismisses and
 * then runs onConfirm (Home opens the tutorial).
 */
class InvalidUrlSheet : BottomSheetDialogFragment() {
    /**
     * A plain field that is not saved: after the system recreates the fragment it stays null until
     * set again.
     */
    @JvmField var onConfirm: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_invalid_url, container, false)
        // The second argument picks the listener's action: 0 only dismisses, 1 dismisses and then
        // runs onConfirm.
        view.findViewById<View>(R.id.btnClose).setOnClickListener(BottomSheetDismissListener(this, 0))
        view.findViewById<View>(R.id.btnHowTo).setOnClickListener(BottomSheetDismissListener(this, 1))
        return view
    }
}
