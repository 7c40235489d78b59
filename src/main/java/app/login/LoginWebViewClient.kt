/*
 * Web view client for the login screen that shows a loading overlay while a Facebook login page
 * starts loading and flushes cookies when each page finishes. Every resource request compares
 * current and stored login state, publishing a change and a Firebase user property. Links with
 * non-web schemes go to an external app when one resolves; http and https links load in the same
 * web view.
 */
package app.login

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.AppContext
import app.session.LoginSession
import com.google.firebase.analytics.FirebaseAnalytics
import com.video.downloader.activity.LoginActivity

class LoginWebViewClient(val activity: LoginActivity, val webView: WebView) :
    WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Writes the page's cookies to storage right away rather than waiting for the cookie
        // manager's own sync.
        CookieManager.getInstance().flush()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (url != null &&
            (url.startsWith("https://m.facebook.com/login") ||
                    url.startsWith("https://www.facebook.com/login"))
        ) {
            activity.binding!!.loadingLayout.loadingView.visibility = View.VISIBLE
        } else {
            activity.binding!!.loadingLayout.loadingView.visibility = View.GONE
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // This callback runs off the main thread for each resource request, so login state is
        // rechecked often; a change is posted only when the current value differs from the stored
        // one.
        val loggedIn = LoginSession.currentFacebookLogin()
        if (LoginSession.storedFacebookLogin() != loggedIn) {
            LoginSession.loginStatus.postValue(loggedIn)
            if (loggedIn) {
                // The "facebook_login" user property mirrors the new state as yes or no.
                FirebaseAnalytics.getInstance(AppContext.instance).setUserProperty("facebook_login", "yes")
            } else {
                FirebaseAnalytics.getInstance(AppContext.instance)
                    .setUserProperty("facebook_login", "no")
            }
        }
        // Returning super's result lets the web view load the resource normally.
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString()
        if (url != null) {
            // Schemes such as intent: or mailto: open only when some activity resolves the intent;
            // otherwise the click does nothing.
            if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                if (activity.packageManager.resolveActivity(
                        intent,
                        PackageManager.MATCH_ALL
                    ) != null) {
                    activity.startActivity(intent)
                }
            } else {
                webView.loadUrl(url)
            }
        }
        // Always true, so the web view never loads the URL itself, even when it is null.
        return true
    }
}
