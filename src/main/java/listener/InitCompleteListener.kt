/*
 * Pushes remote config values to every registered provider once the fetch task completes. It runs
 * whether or not the fetch succeeded, so providers learn the outcome from the fetched flag.
 */
package listener

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.video.downloader.activity.MainActivity
import config.ConfigReader
import config.RemoteConfigManager

/** After the remote config fetch the providers get the fetched values. */
class InitCompleteListener(private val activity: MainActivity) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        RemoteConfigManager.update(ConfigReader.fetched)
    }
}
