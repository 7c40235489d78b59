/*
 * Styles an AlertDialog's buttons once the dialog is shown, which is when getButton can return
 * them. Style 0 bolds the positive button and recolors the negative one. Any other style also
 * bolds, fades and spaces out the negative button.
 */
package app.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.util.ColorUtils
import com.all.social.video.downloader.R

class DialogButtonStyler(private val dialog: AlertDialog, private val style: Int) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        when (style) {
            0 -> {
                val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positive.setTypeface(positive.typeface, Typeface.BOLD)
                val negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                negative.setTextColor(ColorUtils.getColor(dialog.context, R.color.textColorPrimary2))
            }
            else -> {
                val positive: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positive.setTypeface(positive.typeface, Typeface.BOLD)
                val negative: Button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                // The cast throws if the negative button's layout params are not LinearLayout
                // params.
                val negativeLayoutParams = negative.layoutParams as LinearLayout.LayoutParams
                negativeLayoutParams.rightMargin += negative.context.resources.getDimensionPixelSize(R.dimen.download_with_cellular_button_gap)
                val color = negative.currentTextColor
                // Only alpha is scaled, and toInt truncates it, so an alpha of 255 becomes 178
                // while red, green and blue stay the same.
                negative.setTextColor(Color.argb((Color.alpha(color) * 0.7f).toInt(), Color.red(color), Color.green(color), Color.blue(color)))
                negative.setTypeface(negative.typeface, Typeface.BOLD)
            }
        }
    }
}
