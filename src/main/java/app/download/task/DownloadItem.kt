package app.download.task

import android.net.Uri

/**
 * allowMetered reaches rb.c_2 only through builder.f, which is passed positionally with the other
 * builder fields, so the constructor's argument order must be kept.
 */
class DownloadItem(val url: String, val uri: Uri, allowMetered: Boolean, val listener: rb.a_2) {

    val download: rb.c_2

    init {
        val builder = rb.c_2.a_2(url, uri)
        builder.f = allowMetered
        builder.g = 1
        builder.c = 200
        builder.e = false
        download = rb.c_2(
            url, uri, 0, 4096, 16384, 65536, 2000, true,
            builder.c, null, builder.d, builder.e, builder.f, null, builder.g, null
        )
    }

    internal var state = ItemState.QUEUED

    val downloadedBytes: Long get() {
        // Zero while download.i() is null, so callers see no progress instead of failing.
        return download.i()?.f() ?: 0L
    }

    val totalBytes: Long get() {
        return download.i()?.e() ?: 0L
    }

    fun pause() {
        // A completed item is never moved back to PAUSED.
        if (ItemState.COMPLETED != state) {
            setState(ItemState.PAUSED)
            // stop the download through its dispatcher
            val dispatcher = rb.e_2.a().a
            // The counter is raised before the lock and lowered after it, and the finally makes
            // dispatcher.d run even if dispatcher.b throws.
            dispatcher.h.incrementAndGet()
            synchronized(dispatcher) {
                val calls = ArrayList<wb.e_2>()
                val cancelledCalls = ArrayList<wb.e_2>()
                try {
                    dispatcher.b(download, calls, cancelledCalls)
                } finally {
                    dispatcher.d(calls, cancelledCalls)
                }
                calls.size > 0 || cancelledCalls.size > 0
            }
            dispatcher.h.decrementAndGet()
            dispatcher.h()
        }
    }

    val isResumable: Boolean get() {
        return download.i()?.i == false
    }

    fun setState(state: ItemState) {
        this.state = state
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is DownloadItem) return false
        return url == other.url && uri.toString() == other.uri.toString()
    }
}
