/*
 * Keeps, in shared companion state, a server-provided list of deprecated app event names and each
 * remaining event's deprecated parameter names, and drops deprecated events from event batches.
 * loadDeprecatedEvents parses the app settings' restrictive-data JSON into deprecatedEvents and
 * deprecatedParams. removeDeprecatedEvents filters a list only while enabled is true. Both calls
 * return silently once CrashShieldHandler has flagged them as crashing.
 */
package app.analytics

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEvent
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONObject

class DeprecatedEventFilter {

    companion object {
        @JvmField
        var enabled = false

        @JvmField
        val deprecatedParams: MutableList<DeprecatedEventConfig> = ArrayList()

        @JvmField
        val deprecatedEvents: MutableSet<String> = HashSet()

        @JvmStatic
        fun removeDeprecatedEvents(events: MutableList<AppEvent>) {
            if (CrashShieldHandler.isObjectCrashing(DeprecatedEventFilter::class.java)) {
                return
            }

            try {
                if (!enabled) {
                    return
                }

                // Filters in place by exact name; e.g. with {"a"} here, events named a, b, a
                // become just b.
                events.removeAll { e ->
                    val eventName = e.name
                    deprecatedEvents.contains(eventName)
                }
            } catch (t: Throwable) {
                CrashShieldHandler.handleThrowable(t, DeprecatedEventFilter::class.java)
            }
        }

        @JvmField
        val instance = DeprecatedEventFilter()
    }

    /**
     * The instance lock keeps two loads from mixing their clear and add steps;
     * removeDeprecatedEvents does not take this lock.
     */
    @Synchronized
    fun loadDeprecatedEvents() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }

        try {
            val appID = FacebookSdk.getApplicationId()
            val settings = FetchedAppSettingsManager.queryAppSettings(appID, false)
            // With no settings available, this returns and keeps the earlier data.
            settings ?: return

            val eventSettings = settings.restrictiveDataSetting
            if (eventSettings == null || eventSettings.isEmpty()) {
                return
            }

            val jsonObject = JSONObject(eventSettings)
            // Clearing happens only after the string parses as JSON, so a malformed string keeps
            // the old list.
            deprecatedParams.clear()

            val eventKeys = jsonObject.keys()
            while (eventKeys.hasNext()) {
                val key = eventKeys.next()
                // A value that is not an object throws here and ends the loop in the Exception
                // catch, keeping entries already added.
                val eventObject = jsonObject.getJSONObject(key)

                if (eventObject != null) {
                    // E.g. {"e1":{"is_deprecated_event":true},"e2":{"deprecated_param":["p"]}}
                    // adds e1 to deprecatedEvents and e2 with [p] to deprecatedParams.
                    if (eventObject.optBoolean("is_deprecated_event")) {
                        deprecatedEvents.add(key)
                        continue
                    }

                    val deprecatedParamObjects = eventObject.optJSONArray("deprecated_param")
                    val eventConfig = DeprecatedEventConfig(
                        eventName = key,
                        params = ArrayList(),
                    )
                    if (deprecatedParamObjects != null) {
                        eventConfig.params = Utility.convertJSONArrayToList(deprecatedParamObjects)
                    }
                    deprecatedParams.add(eventConfig)
                }
            }
        } catch (e: Exception) {
            // swallow
        } catch (t: Throwable) {
            // Throwables that are not Exceptions go to CrashShieldHandler under this instance, the
            // key checked at the start.
            CrashShieldHandler.handleThrowable(t, this)
        }
    }

    class DeprecatedEventConfig(var eventName: String, var params: List<String>)
}
