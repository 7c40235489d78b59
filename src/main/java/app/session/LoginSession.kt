/*
 * Tests for a Facebook login by looking for a c_user cookie; no cookies, or any exception from
 * CookieManager, counts as logged out.
 */
package app.session

import android.webkit.CookieManager
import androidx.lifecycle.MutableLiveData

/**
 * The Facebook session of the app's WebViews, read from their cookies. loginStatus holds the last
 * state the login screen reported.
 */
object LoginSession {
    private const val FACEBOOK_URL = "https://www.facebook.com"

    /**
     * Read once when the object is first used; after that it changes only when code assigns it.
     */
    val loginStatus = MutableLiveData(currentFacebookLogin())

    /** True while the WebView cookies hold a Facebook user session. */
    fun currentFacebookLogin(): Boolean =
        runCatching { CookieManager.getInstance().getCookie(FACEBOOK_URL) }.getOrNull()
            ?.contains("c_user=") == true

    fun storedFacebookLogin(): Boolean = loginStatus.value ?: false

    fun isLoggedIn(): Boolean = currentFacebookLogin()
}
