/*
 * Exercises LoginActivity by calling its WebViewClient and WebChromeClient callbacks directly,
 * since Robolectric's WebView loads nothing. The activity is started with the which_type, load_url
 * and dismiss_when_logged_in extras. Login watches intercepted resource requests for a session
 * cookie and then finishes with RESULT_OK; logout ends the session during start. Cookies and
 * loginStatus are reset before each test, and cookies again after, because both belong to the
 * process rather than the activity.
 */
package com.video.downloader.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import app.login.LoginWebChromeClient
import app.session.LoginSession
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.StandIns
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CookieManager.getInstance().removeAllCookies(null)
        LoginSession.loginStatus.value = false
    }

    @After
    fun tearDown() = CookieManager.getInstance().removeAllCookies(null)

    private fun start(type: String, url: String, dismiss: Boolean): LoginActivity {
        val intent = Intent(app, LoginActivity::class.java).putExtra("which_type", type)
            .putExtra("load_url", url).putExtra("dismiss_when_logged_in", dismiss)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** What WebView hands the client for each resource the page loads. */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loginScreenFinishesOnceTheSessionCookieAppears() {
        val url = "https://m.facebook.com/login"
        val activity = start("login", url, true)
        val binding = activity.binding!!
        val webView = binding.webView
        // The URL from the load_url extra is loaded at start.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // A page start on a login path shows the loading overlay, and a page start on home.php
        // hides it.
        webView.webViewClient.onPageStarted(webView, "https://m.facebook.com/login/device-based/", null)
        assertEquals(View.VISIBLE, binding.loadingLayout.loadingView.visibility)
        webView.webViewClient.onPageStarted(webView, "https://m.facebook.com/home.php", null)
        assertEquals(View.GONE, binding.loadingLayout.loadingView.visibility)
        val chrome = shadowOf(webView).webChromeClient as LoginWebChromeClient
        // Progress goes straight to the bar. At 100 the bar hides, which the test waits up to 1 s
        // for.
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, binding.progressBar.progress)
        chrome.onProgressChanged(webView, 100)
        assertTrue(StandIns.settle(1000) { binding.progressBar.visibility == View.GONE })

        // Resource requests arrive on a WebView thread; no session yet keeps the screen open.
        thread { webView.webViewClient.shouldInterceptRequest(webView, request(url)) }.join()
        StandIns.settle(100)
        assertFalse(activity.isFinishing)
        // With the c_user cookie present, the next intercepted request ends the login.
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=100")
        thread { webView.webViewClient.shouldInterceptRequest(webView, request("https://m.facebook.com/home.php")) }.join()
        assertTrue(StandIns.settle(1000) { activity.isFinishing })
        assertEquals(true, LoginSession.loginStatus.value)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A successful login also records a user property in analytics.
        assertEquals("yes", FirebaseAnalytics.getInstance(app).userProperties["facebook_login"])
    }

    @Test
    fun logoutEndsTheSession() {
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=100")
        LoginSession.loginStatus.value = true
        val activity = start("logout", "https://m.facebook.com", false)
        // Logout clears the session during start, before any page callback runs.
        assertFalse(LoginSession.isLoggedIn())
        assertEquals(false, LoginSession.loginStatus.value)
        assertEquals("https://m.facebook.com", shadowOf(activity.binding!!.webView).lastLoadedUrl)
        // Without dismiss_when_logged_in, the screen stays open.
        assertFalse(activity.isFinishing)
    }
}
