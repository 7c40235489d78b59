// Stand-in for Firebase Analytics (firebase-analytics), which is not served here: events are kept
// in memory (loggedEvents, a list tests can read) and written to android.util.Log; nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class FirebaseAnalytics private constructor() {
    /** One logged event: its name and a copy of its parameters (null when none were given). */
    class LoggedEvent(val name: String, val params: Bundle?)

    /** Every event logged in this process, oldest first (kept in memory for tests). */
    val loggedEvents: MutableList<LoggedEvent> = Collections.synchronizedList(ArrayList())

    /** The user properties as last set; a null value removes the property. */
    val userProperties: MutableMap<String, String> = ConcurrentHashMap()

    fun logEvent(name: String, params: Bundle?) {
        /**
         * Any name is kept; real Analytics drops events with overlong or reserved names.
         */
        loggedEvents.add(LoggedEvent(name, params?.let { Bundle(it) }))
        Log.i(TAG, "logEvent $name ${params ?: ""}")
    }

    fun setUserProperty(name: String, value: String?) {
        // Neither is any name or value length checked here, unlike the real call.
        if (value == null) userProperties.remove(name) else userProperties[name] = value
        Log.i(TAG, "setUserProperty $name=$value")
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        /** The one instance of the process, also behind `Firebase.analytics`. */
        internal val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
