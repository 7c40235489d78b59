package app.videolist

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.all.social.video.downloader.R

/**
 * Holder for normal rows (view type 2).
 */
class ItemHolder(val adapter: SettingsAdapter, view: View) : SettingsBaseHolder(view), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    val icon: ImageView = view.findViewById(R.id.icon)
    val title: TextView = view.findViewById(R.id.title)
    val desc: TextView = view.findViewById(com.all.social.video.downloader.R.id.desc)
    val titleBig: TextView = view.findViewById(com.all.social.video.downloader.R.id.titleBig)
    val toggle: SwitchCompat = view.findViewById(R.id.checkbox)

    init {
        toggle.setOnCheckedChangeListener(this)
        view.setOnClickListener(this)
    }

    /**
     * Stores the new state on the item before notifying, so a later rebind shows the same state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Binding sets the toggle to the item's own value; only a change from it is the user's.
        if (adapter.getItem(adapterPosition).checked == isChecked) return
        adapter.getItem(adapterPosition).checked = isChecked
        adapter.getItem(adapterPosition).listener?.onToggle(itemView, adapterPosition, isChecked)
    }

    override fun onClick(view: View) {
        // A row whose removal is pending has no adapter position; the tap is dropped.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        // Only rows with a toggle flip it; this fires onCheckedChanged first, so onToggle runs
        // before onItemClick. Click-only rows keep no checked state.
        if (adapter.getItem(adapterPosition).checked != null) toggle.isChecked = !toggle.isChecked
        adapter.getItem(adapterPosition).listener?.onItemClick(view, adapterPosition)
    }

}
