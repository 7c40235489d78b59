/*
 * Feeds the history screen's adapter from two LiveData sources. kind decides how value is cast, so
 * each observer must be registered on the source that matches its kind.
 */
package app.ui

import ads.max.AdHolder
import androidx.lifecycle.Observer
import app.model.MediaInfo

/**
 * Observer of the history screen. kind 0 takes the downloaded media list, kind 1 the map of loaded
 * native ads, of which the history slot is 1.
 */
class LiveDataObserver<T>(
    private val fragment: DownloadedHistoryFragment,
    private val kind: Int
) : Observer<T> {
    override fun onChanged(value: T) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val mediaList = value as List<MediaInfo>?
                if (mediaList != null) {
                    // Newest first, as on the home screen.
                    val sortedMedia = mediaList.sortedWith(DescendingItemComparator())
                    val adapter = fragment.adapter
                    // The list is replaced in full, not merged; a null list keeps the old items.
                    adapter.mediaItems.clear()
                    adapter.mediaItems.addAll(sortedMedia)
                    adapter.updateLayoutManager()
                    adapter.rebuildItems()
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val ads = value as HashMap<Int, AdHolder>?
                val adapter = fragment.adapter
                // A null map or an empty slot 1 clears the ad; for example, {0: a, 1: b} shows b.
                adapter.adItem = ads?.get(1)
                adapter.rebuildItems()
            }
        }
    }
}
