/*
 * Row callbacks with empty defaults, so subclasses override only the events they need.
 */
package app.videolist

import android.view.View

abstract class SettingsClickListener {
    open fun onToggle(view: View, position: Int, checked: Boolean) {

    }

    open fun onItemClick(view: View, position: Int) {

    }
}
