/*
 * When an item is clicked, posts a Play Store search for a fixed publisher name to StoreOpener;
 * the clicked view and position are ignored.
 */
package app.ui

import android.content.Context
import android.view.View
import app.util2.PlayStoreSearchAction
import app.util2.StoreOpener
import app.videolist.SettingsClickListener

class PublisherLinkClickListener(context: Context) : SettingsClickListener() {
    private val context: Context = context

    override fun onItemClick(v: View, position: Int) {
        val storeOpener = StoreOpener
        storeOpener.postOnMain(PlayStoreSearchAction("ExampleStudio", context))
    }
}
