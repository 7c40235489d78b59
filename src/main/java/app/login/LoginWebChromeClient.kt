/*
 * Drives the login screen's progress bar from the web view's load progress. Each update sets the
 * bar's value and shows it if hidden; once progress reaches 100, a DelayedTask for the bar is
 * posted to run 200 ms later.
 */
package app.login

import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.util.DelayedTask
import com.video.downloader.activity.LoginActivity
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class LoginWebChromeClient(val loginActivity: LoginActivity) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The non-null assertion throws if the activity's binding is null when progress arrives.
        val progressBar: MaterialProgressBar = loginActivity.binding!!.progressBar
        progressBar.progress = newProgress
        // Below 100, e.g. 40, the bar stays or becomes visible and no task is posted.
        if (newProgress >= 100) {
            progressBar.postDelayed(DelayedTask(progressBar), 200L)
        } else if (progressBar.visibility != View.VISIBLE) {
            progressBar.visibility = View.VISIBLE
        }
    }
}
