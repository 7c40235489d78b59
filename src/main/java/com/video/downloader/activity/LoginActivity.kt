/*
 * Hosts a JavaScript-enabled WebView for the Facebook login flow. onCreate clears cookies for a
 * logout, resets the stored login state from the cookies, optionally closes on login, and then
 * loads the page.
 */
package com.video.downloader.activity

import android.os.Bundle
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import app.login.LoginWebChromeClient
import app.login.LoginWebViewClient
import app.session.LoginSession
import com.all.social.video.downloader.R
import com.video.downloader.databinding.ActivityLoginBinding

/**
 * Facebook in a WebView, to log in or out. Extras: which_type ("login" or "logout"), load_url (the
 * page to open, the login page by default) and dismiss_when_logged_in (close once logged in).
 * The result tells Home to read the login state again.
 */
class LoginActivity : AppCompatActivity() {
    var binding: ActivityLoginBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLoginBinding.inflate(layoutInflater, null, false)
        this.binding = binding
        setContentView(binding.root)
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = LoginWebViewClient(this, webView)
        webView.webChromeClient = LoginWebChromeClient(this)

        if (intent.getStringExtra("which_type") == "logout") {
            clearFacebookCookies()
        }
        // The stored state starts from the cookies, so only a login made here counts as a change.
        LoginSession.loginStatus.value = LoginSession.currentFacebookLogin()
        if (intent.getBooleanExtra("dismiss_when_logged_in", false)) {
            // LiveData delivers the current value once the activity starts, so a user who is
            // already logged in closes the screen at once; any later true closes it too.
            LoginSession.loginStatus.observe(this) { loggedIn ->
                if (loggedIn == true) finish()
            }
        }
        // RESULT_OK is set up front, so even a back press returns it.
        setResult(RESULT_OK)
        webView.loadUrl(intent.getStringExtra("load_url") ?: getString(R.string.facebook_login_url))
    }

    override fun onDestroy() {
        // Frees the WebView before the activity goes away; a null binding is skipped.
        binding?.webView?.destroy()
        super.onDestroy()
    }

    /**
     * Removes the WebView cookies, which ends the Facebook session (the app's WebViews only visit
     * Facebook; its cookies sit on several hosts: www., m., .facebook.com).
     */
    private fun clearFacebookCookies() {
        val cookieManager = CookieManager.getInstance()
        // Removes every cookie in the app's WebViews, not only Facebook's; flush then writes the
        // cleared store to storage.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }
}
