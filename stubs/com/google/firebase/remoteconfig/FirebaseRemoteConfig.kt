// Stand-in for Firebase Remote Config (firebase-config), which is not served here. It serves what
// it was given: the defaults, plus the values fetched from the JSON object file named by the Java
// system property "remote.config.file" once activate() has made them active. Without that
// property there is no backend and fetch fails.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, String>()

    /**
     * Kept in memory only, so each process starts with nothing active; the real client reloads its
     * last activated values from disk.
     */
    @Volatile
    private var active: Map<String, String> = emptyMap()

    @Volatile
    private var fetched: Map<String, String>? = null

    @Volatile
    private var fetchTime = 0L

    @Volatile
    private var activatedFetchTime = 0L

    /** The active value, else the default, else "". */
    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    /** The value as a number, 0 when it is none. */
    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    /** True for "1", "true", "t", "yes", "y" and "on" (any case). */
    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_VALUES

    /**
     * Reads the file again unless the last successful fetch is younger than
     * [minimumFetchIntervalInSeconds]; the values become active only on [activate].
     */
    @Synchronized
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val now = System.currentTimeMillis()
        if (fetched != null && now - fetchTime < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null)
        }
        // The task comes back already complete, the file read on the calling thread; a real fetch
        // goes over the network and completes later.
        return try {
            val path = System.getProperty(FILE_PROPERTY)
                ?: throw IOException("no remote config source: $FILE_PROPERTY is not set")
            val json = JSONObject(File(path).readText())
            val values = HashMap<String, String>()
            for (key in json.keys()) {
                values[key] = json.get(key).toString()
            }
            fetched = values
            fetchTime = now
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Replaces the defaults at once; each value is kept as its text. */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        for ((key, value) in defaults) {
            this.defaults[key] = value.toString()
        }
        return Tasks.forResult(null)
    }

    /** Makes the last fetched values active; the result tells whether anything new was applied. */
    @Synchronized
    fun activate(): Task<Boolean> {
        val values = fetched
        if (values == null || fetchTime == activatedFetchTime) {
            return Tasks.forResult(false)
        }
        active = values
        activatedFetchTime = fetchTime
        return Tasks.forResult(true)
    }

    companion object {
        /** Names the JSON file that fetch reads. */
        const val FILE_PROPERTY = "remote.config.file"

        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")

        /** The one instance of the process, also behind `Firebase.remoteConfig`. */
        internal val instance = FirebaseRemoteConfig()
    }
}
