/*
 * Ignores the result code and reads the WebView cookies again, copying that one login state to the
 * session's stored status and to Home's flag.
 */
package app.result

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.session.LoginSession
import app.ui.HomeFragment

/** Back from the login screen: Home's login state and icons follow the session cookies again. */
class LoginResultCallback(private val fragment: HomeFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val loggedIn = LoginSession.isLoggedIn()
        LoginSession.loginStatus.value = loggedIn
        fragment.isFbLoggedIn.value = loggedIn
    }
}
