/*
 * Builds a settings list whose first row is always a theme picker, followed by header and item
 * rows from items. Adapter positions run one ahead of items indices: getItemCount adds one,
 * getItem and updateItem subtract it, and removeItem adds it back when notifying. Holders write
 * toggle changes straight into the SettingsItem and report them to that item's listener, while
 * theme picks go to the adapter's listener.
 */
package app.videolist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.all.social.video.downloader.R

class SettingsAdapter constructor(var inflater: LayoutInflater?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds every row except the theme picker; index 0 here is adapter position 1.
     */
    val items = ArrayList<SettingsItem>()

    /**
     * Receives colours picked in the theme row through ThemesHolder; picks are dropped while this
     * is null.
     */
    var listener: ColorSelectListener? = null

    override fun getItemCount(): Int {
        return items.size + 1
    }

    /**
     * For example, with three items the count is four: position 0 gives the themes type, and
     * position 2 looks at items[1].
     */
    override fun getItemViewType(position: Int): Int {
        if(position == 0)
            return 0

        if(getItem(position).header) {
            return 1
        }

        return 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var index = position
        val baseHolder = holder as SettingsBaseHolder
        // The theme row has no SettingsItem and no state to bind, so it is skipped.
        if(position == 0){
            return
        } else {
            index -= 1
        }

        val item = items[index]
        if(baseHolder is ItemHolder){
            //Load icon
            if(item.iconRes != null) {
                baseHolder.icon.setImageResource(item.iconRes!!)
                baseHolder.icon.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the title starts at the
                // same place as in rows with icons.
                baseHolder.icon.visibility = View.INVISIBLE
            }

            // Rows with a description use the two-line title and desc views; rows without one show
            // only titleBig.
            if(item.description != null){
                baseHolder.title.visibility = View.VISIBLE
                baseHolder.title.text = item.title

                baseHolder.desc.visibility = View.VISIBLE
                baseHolder.desc.text = item.description

                baseHolder.titleBig.visibility = View.GONE
            } else {
                baseHolder.title.visibility = View.GONE
                baseHolder.desc.visibility = View.GONE

                baseHolder.titleBig.visibility = View.VISIBLE
                baseHolder.titleBig.text = item.title
            }

            if(item.checked != null) {
                baseHolder.toggle.visibility = View.VISIBLE
                // Setting isChecked here calls ItemHolder.onCheckedChanged, which returns early
                // because the value already matches the item.
                baseHolder.toggle.isChecked = item.checked!!
            } else {
                baseHolder.toggle.visibility = View.GONE
            }

            baseHolder.title.isEnabled = !item.disabled
            baseHolder.desc.isEnabled = !item.disabled
            baseHolder.titleBig.isEnabled = !item.disabled

            baseHolder.itemView.isEnabled = !item.disabled
            baseHolder.toggle.isEnabled = !item.disabled
        } else if(baseHolder is GroupHolder) {
            //Load titles
            baseHolder.titleText.text = item.title

            // Headers from addHeader have no checked value, so their toggle stays hidden unless
            // updateItem later sets one.
            if(item.checked != null) {
                baseHolder.toggle.visibility = View.VISIBLE
                baseHolder.toggle.isChecked = item.checked!!
            } else {
                baseHolder.toggle.visibility = View.GONE
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                // inflater must be non-null by the time rows are created, or this throws.
                val view = inflater!!.inflate(R.layout.fragment_settings_themes, parent, false)
                ThemesHolder(this, view)
            }
            1 -> {
                val view = inflater!!.inflate(R.layout.fragment_settings_group_item, parent, false)
                GroupHolder(this, view)
            }
            else -> {
                val view = inflater!!.inflate(R.layout.fragment_settings_item, parent, false)
                ItemHolder(this, view)
            }
        }
    }

    fun addItem(icon: Int?, title: String, description: String?, checked: Boolean, listener: SettingsClickListener?, disabled:Boolean = false) {
        items.add(SettingsItem(iconRes = icon, title = title, description = description, checked = checked, listener = listener, disabled = disabled))
    }

    fun addHeader(title: String, listener: SettingsClickListener?) {
        items.add(SettingsItem(header = true, iconRes = null, title = title, description = null, listener = null))
    }

    /**
     * Leaves checked null, so the row shows no toggle and a tap only calls onItemClick.
     */
    fun addClickableItem(icon: Int?, title: String, description: String?, listener: SettingsClickListener?) {
        items.add(SettingsItem(iconRes = icon, title = title, description = description, listener = listener))
    }

    fun getItem(position: Int): SettingsItem {
        return items[position - 1]
    }

    /**
     * Removes only the first item with an equal title; an unknown title changes nothing.
     */
    fun removeItem(title: String) {
        var index = -1
        for (i in 0 until items.size) {
            if(items[i].title == title) {
                index = i
                break
            }
        }

        if(index >= 0) {
            items.removeAt(index)
            notifyItemRangeRemoved(index+1, 1)
        }
    }

    /**
     * position is an adapter position, as in getItem, and a null argument keeps the current value.
     * Exceptions from the change notification are swallowed, so the item may change without its
     * row being redrawn.
     */
    fun updateItem(position: Int,
                   title: String?, description: String?,
                   checked: Boolean?, disabled: Boolean?) {
        val item = items[position - 1]

        if (title != null) item.title = title
        if (description != null) item.description = description
        if (checked != null) item.checked = checked
        if (disabled != null) {
            item.disabled = disabled
        }

        try {
            notifyItemRangeChanged(position, 1)
        } catch (ignored: Throwable) {}
    }

}
