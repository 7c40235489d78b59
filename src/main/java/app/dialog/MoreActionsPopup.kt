/*
 * Builds the history options popup from popup_more_actions and wires each row. Callers set the two
 * listeners, then read getHeight to place the popup before showing it.
 */
package app.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.PopupWindow
import com.all.social.video.downloader.R
import com.google.android.material.color.MaterialColors

/**
 * Options popup of the history screen: the three list layouts (list, 3-column grid, 2-column grid
 * with details; the current one is checked) and "delete all". A choice closes the popup.
 */
class MoreActionsPopup(context: Context, layoutMode: Int) : PopupWindow(context) {
    /**
     * Gets the picked mode as the row's index in modes: 0 list, 1 grid, 2 grid with details.
     */
    var layoutModeListener: ((Int) -> Unit)? = null
    var deleteAllListener: (() -> Unit)? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_more_actions, null)
        // The surface colour comes from the theme; 0, fully transparent, is used when the
        // attribute is missing.
        setBackgroundDrawable(ColorDrawable(MaterialColors.getColor(context, R.attr.colorSurface, 0)))
        // The array order defines the mode numbers, so reordering it changes what a stored
        // layoutMode means; a layoutMode outside 0..2 checks no row.
        val modes = intArrayOf(R.id.tvLayoutList, R.id.tvLayoutGrid, R.id.tvLayoutGridDetails)
        modes.forEachIndexed { mode, id ->
            val item = contentView.findViewById<CheckedTextView>(id)
            item.isChecked = mode == layoutMode
            item.setOnClickListener {
                // dismiss runs first, so each listener acts with the popup already closed.
                dismiss()
                layoutModeListener?.invoke(mode)
            }
        }
        contentView.findViewById<View>(R.id.tvDeleteAll).setOnClickListener {
            dismiss()
            deleteAllListener?.invoke()
        }
    }

    /**
     * With WRAP_CONTENT the real height of the content is returned, so the caller can place the
     * popup before it is shown.
     */
    override fun getHeight(): Int {
        val height = super.getHeight()
        if (height != ViewGroup.LayoutParams.WRAP_CONTENT) return height
        // Measured with no size limit, so the natural height comes back even when it is taller
        // than the screen.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return contentView.measuredHeight
    }
}
