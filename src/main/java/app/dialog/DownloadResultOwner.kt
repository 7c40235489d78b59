/*
 * Lets callers wire any file-operation dialog's success callback and error messages in the same
 * way.
 */
package app.dialog

import androidx.lifecycle.MutableLiveData
import app.model.MediaInfo

/**
 * A dialog that starts a file operation: resultCallback gets the updated MediaInfo on success,
 * messageLiveData the failure message.
 */
interface DownloadResultOwner {
    var resultCallback: ((MediaInfo) -> Unit)?
    val messageLiveData: MutableLiveData<String?>
}
