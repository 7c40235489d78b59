/*
 * Reads remote config values and records whether the last fetch succeeded.
 */
package config

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/** Reads remote config values; fetched tells whether the last fetch succeeded. */
object ConfigReader {
    /**
     * Volatile so that a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var fetched: Boolean = false

    fun getString(key: String): String = Firebase.remoteConfig.getString(key)
}
