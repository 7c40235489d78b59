// Stands for the data-binding runtime (androidx.databinding:databinding-runtime, not served) and
// the binder mapper its code generator would write for this app: it sets an activity's layout and
// returns the hand-written binding of that layout.
package androidx.databinding

import android.app.Activity
import android.view.ViewGroup
import com.all.social.video.downloader.R
import databinding.ActivityMainBinding

object DataBindingUtil {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val root = content.getChildAt(content.childCount - 1)
        // Only activity_main binds; other layouts throw, while the real mapper covers every
        // binding layout.
        val binding: Any = when (layoutId) {
            R.layout.activity_main -> ActivityMainBinding.bind(root)
            else -> throw IllegalArgumentException("No binding for layout ${activity.resources.getResourceEntryName(layoutId)}")
        }
        return binding as T
    }
}
