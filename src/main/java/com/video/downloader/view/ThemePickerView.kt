/*
 * Shows the theme colors as a grid of swatches and lets the user pick one. The init block sizes
 * the grid from the screen width and several dimensions, adds spacing between rows, and takes the
 * starting selection from the saved "pref_theme_color" integer. A click on a cell sets the
 * adapter's selected position and passes the index to the listener set through
 * setColorPickListener. It then rebinds every cell so only the chosen one shows its mark.
 */
package com.video.downloader.view

import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ThemeColorPickListener
import app.util2.ResourceUtils
import com.all.social.video.downloader.R

class ThemePickerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    init {
        val columnWidth = context.resources.getDimensionPixelSize(R.dimen.theme_list_element_size)
        val columnSpacing = context.resources.getDimensionPixelSize(R.dimen.settings_text_margin)
        val bg_padding = context.resources.getDimensionPixelSize(R.dimen.theme_pick_padding)
        val cell_size = context.resources.getDimensionPixelSize(R.dimen.theme_pick_bg_padding) + bg_padding
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        // Integer division of the usable width by the cell width; for example, a 1080 px screen
        // with 40 px spacing and 150 px columns gives (1080 - 80) / 150 = 6 columns.
        val spanCount = (width - 2 * columnSpacing) / columnWidth

        class ThemePickerGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)

        val gridLayoutManager = ThemePickerGridLayoutManager(context, spanCount)

        this.layoutManager = gridLayoutManager

        // This is the width each column really gets. With the numbers above it is 1000 / 6 = 166
        // px. With a cell_size of 20 the row spacing below is then (166 - 150 + 20) * 1.2 - 20 =
        // 23.2, cut to 23 when the decoration is added.
        val spWidth = (width - columnSpacing * 2) / spanCount

        // Row spacing derived from the horizontal gap left between cells
        val spDiff = ((spWidth - columnWidth + cell_size) * 1.2f) - cell_size

        class ThemePickerSpacingDecoration(private val spacingStartPosition: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition

                // Offsets are reset on every call. Then every item from position
                // spacingStartPosition on (spanCount here, so every row after the first) gets the
                // spacing above it, and the first row gets none.
                outRect.set(0, 0, 0, 0)

                if (parent.getChildLayoutPosition(view) >= spacingStartPosition) {
                    outRect.top += spacing
                }
            }
        }

        // Prevents a second decoration from being added, which would stack the spacing twice.
        if (itemDecorationCount == 0) {
            this.addItemDecoration(ThemePickerSpacingDecoration(spanCount, spDiff.toInt()))
        }

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored index, 0 when nothing is saved, becomes the first selected cell.
        val colorNum = preferences.getInt("pref_theme_color", 0)
        val adapter = ThemePickItemAdapter(colorNum)
        this.adapter = adapter
    }

    internal inner class ThemePickerItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val selectedMarkView: ImageView = itemView.findViewById(R.id.theme_selected_mark)
        val colorBackgroundView: View = itemView.findViewById(R.id.theme_color_bg)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val adapter = bindingAdapter as ThemePickItemAdapter
            val adapterPosition = bindingAdapterPosition
            // Clamps the position: any negative value such as NO_POSITION picks 0, and a position
            // past the end picks the last item.
            val index = if (adapterPosition >= 0) {
                if (adapterPosition < adapter.itemCount) {
                    adapterPosition
                } else {
                    adapter.itemCount - 1
                }
            } else {
                0
            }
            adapter.selectedPosition = index
            if (adapter.colorPickListener != null) {
                adapter.colorPickListener!!.onColorPicked(index)
            }
            // Rebinds all cells so the old selection mark is hidden and the new one is shown.
            adapter.notifyDataSetChanged()
        }
    }

    internal inner class ThemePickItemAdapter(var selectedPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var colorPickListener: ThemeColorPickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.theme_picker, parent, false)
            return ThemePickerItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder is ThemePickerItemViewHolder) {
                val selectedPosition = selectedPosition
                // Each entry is resolved below as a color resource, and the list length is also
                // the item count.
                val primaryColor = ResourceUtils.themePrimaryColors[position]
                if (position == selectedPosition) {
                    holder.selectedMarkView.visibility = View.VISIBLE
                } else {
                    holder.selectedMarkView.visibility = View.GONE
                }
                val background = holder.colorBackgroundView.background
                // SRC_ATOP tints the drawable with the color while keeping its own shape and
                // alpha. A view with no background is left untinted.
                background?.colorFilter =
                    PorterDuffColorFilter(ContextCompat.getColor(holder.itemView.context, primaryColor), PorterDuff.Mode.SRC_ATOP)
            }
        }

        override fun getItemCount(): Int {
            return ResourceUtils.themePrimaryColors.size
        }
    }

    fun setColorPickListener(colorPickListener: ThemeColorPickListener?) {
        // The listener is stored on the adapter and read on each click. When no adapter is set,
        // the call does nothing.
        if (adapter != null) {
            (adapter as ThemePickItemAdapter).colorPickListener = colorPickListener
        }
    }
}
