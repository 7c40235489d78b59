/*
 * Writes one debug line to Logcat through android.util.Log, always under the same tag.
 */
import android.util.Log

/** Debug logging under the tag "TimberX". */
object TimberX {
    fun d(message: String) {
        Log.d("TimberX", message)
    }
}
