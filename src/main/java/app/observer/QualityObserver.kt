/*
 * Refreshes the whole quality list on each change of the size map; the map itself is unused, and a
 * missing adapter skips the redraw.
 */
package app.observer

import androidx.lifecycle.Observer
import app.dialog.QualitySheet

/** Redraws the quality rows when a file size arrives. */
class QualityObserver(private val sheet: QualitySheet) : Observer<HashMap<String, Long>> {
    override fun onChanged(value: HashMap<String, Long>) {
        sheet.qualityList.adapter?.notifyDataSetChanged()
    }
}
