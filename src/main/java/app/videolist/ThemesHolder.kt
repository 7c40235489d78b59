/*
 * Theme picker row: colours chosen in its ThemePickerView pass straight to the adapter's listener.
 * The listener is read at each pick, so it can be set after the row is created.
 */
package app.videolist

import android.view.View

import com.all.social.video.downloader.R
import com.video.downloader.view.ThemePickerView

import app.dialog.ThemeColorPickListener

class ThemesHolder(val adapter: SettingsAdapter, view: View) : SettingsBaseHolder(view),
    ThemeColorPickListener {
    init {
        val themesListView: ThemePickerView = view.findViewById(R.id.themes_list)
        themesListView.setColorPickListener(this)
    }

    override fun onColorPicked(color: Int) {
        adapter.listener?.onColorSelected(color)
    }
}
