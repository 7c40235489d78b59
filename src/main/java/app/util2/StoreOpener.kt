package app.util2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Various methods for opening a screen in the app store.
 */
object StoreOpener {
    /**
     * Bound to the main looper, so posted actions run on the UI thread whatever thread posts them.
     */
    @JvmField
    val mainHandler: Handler

    init {
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Opens app's page in the app store.
     */
    fun openAppStore(context: Context) {
        val packageName: String = context.getPackageName()
        try {
            // Check whether Google Play store is installed or not:
            val intent: Intent =
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
                )

            // NEW_TASK lets a non-Activity context start the store screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val playStoreList: List<ResolveInfo> =
                context.getPackageManager().queryIntentActivities(intent, 0)

            // No app handles market: links, so the web details page is opened instead.
            if (playStoreList.isEmpty()) {
                // Google Play Store is missing show Google Play Store web page.
                val uriBuilder: StringBuilder = (StringBuilder()) //
                    .append("https://play.google.com/store/apps/details") //
                    .append("?id=").append(packageName)

                val playStoreUrlIntent: Intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(uriBuilder.toString())
                )

                playStoreUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                postOnMain(StartActivityAction(context, playStoreUrlIntent))
            } else {
                // If the Play Store is among the handlers, naming its component explicitly skips
                // the app picker. Otherwise the intent stays implicit. If several activities
                // match, the last one wins.
                for (i in playStoreList) {
                    if (i.activityInfo.applicationInfo.packageName == "com.android.vending") {
                        val info: ActivityInfo = i.activityInfo
                        val componentName: ComponentName =
                            ComponentName(info.applicationInfo.packageName, info.name)

                        // Sets 'com.android.vending' activity explicitly to open in the Play Store.
                        intent.setComponent(componentName)
                    }
                }

                // post an action that opens the Google Play Store application.
                postOnMain(StartStoreActivityAction(context, intent))
            }
        } catch (ex: Exception) {
            // Ignored.
        }
    }

    /**
     * Posts the action to the main thread.
     */
    fun postOnMain(action: () -> Unit) {
        // This catch only covers errors raised before posting. A failure inside the posted action
        // happens later on the main thread.
        mainHandler.post(action)
    }
}
