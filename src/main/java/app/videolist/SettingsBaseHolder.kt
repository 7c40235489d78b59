/*
 * Common base type that SettingsAdapter casts every row holder to.
 */
package app.videolist

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class SettingsBaseHolder(view: View) : RecyclerView.ViewHolder(view)
