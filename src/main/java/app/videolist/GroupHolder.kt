/*
 * Binds a settings header row: its switch and row taps write the new checked state into the
 * SettingsItem and report it to that item's listener. Rows whose item has no checked value ignore
 * both.
 */
package app.videolist

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.all.social.video.downloader.R

class GroupHolder(val adapter: SettingsAdapter, view: View) : SettingsBaseHolder(view), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    val titleText: TextView = view.findViewById(R.id.title)
    val toggle: SwitchCompat = view.findViewById(R.id.checkbox)

    init {
        toggle.setOnCheckedChangeListener(this)
        view.setOnClickListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Adapter positions count the leading theme row, so getItem subtracts one to reach the
        // backing list.
        val checked = adapter.getItem(adapterPosition).checked
        if(checked != null) {
            adapter.getItem(adapterPosition).checked = isChecked
            adapter.getItem(adapterPosition).listener?.onToggle(itemView, adapterPosition, isChecked)
        }
    }

    override fun onClick(view: View) {
        // A row whose removal is pending has no adapter position; the tap is dropped.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        val checked = adapter.getItem(adapterPosition).checked
        if(checked != null) {
            // Flipping the switch fires onCheckedChanged first, so the listener gets onToggle
            // before onItemClick.
            toggle.isChecked = !toggle.isChecked
            adapter.getItem(adapterPosition).listener?.onItemClick(view, adapterPosition)
        }
    }
}
