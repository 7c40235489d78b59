/*
 * Holds one OkHttp client that all app-level requests share.
 */
package network

import okhttp3.OkHttpClient

/** The shared OkHttp client of app-level requests (purchase verification). */
object HttpHelper {
    val client: OkHttpClient = OkHttpClient()
}
