/*
 * Runs the app under Robolectric as a scripted session that prints what the screen shows, rather
 * than as a set of assertions. It seeds preferences, launches MainActivity either directly or
 * through the share landing screen, then replays click, back, paste and wait steps, printing every
 * visible text after each one. The looper is paused, so it only moves when settle drives it, and
 * settle also sleeps in real time to let background threads finish. Windows are read from
 * WindowManagerGlobal, so dialogs above the activity are printed and clickable too, and a
 * screenshot of the topmost window is attempted at the end.
 */
package com.video.downloader

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import com.video.downloader.activity.MainActivity
import com.video.downloader.activity.ShareLandingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Starts the app the way Android does and prints what the screen shows (the README's start
 * command). System properties, all optional:
 *  - link: text shared into the app (ShareLandingActivity, EXTRA_TEXT);
 *  - prefs: preferences set before the start, "file:key=value;key=value|file2:..." where file
 *    "default" is the settings file and a value is true/false, a number (Int in "default", else
 *    Long, as the app reads them) or text;
 *  - steps: comma-separated actions after the start: a view id to click (e.g. settingsButton,
 *    or button1 for a dialog's positive button),
 *    "back", "paste=TEXT" (puts TEXT on the clipboard), "wait=MS" (lets background work run).
 * The screen is saved to target/screenshots/start.png where native graphics load.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        setPrefs(System.getProperty("prefs").orEmpty())
        val link = System.getProperty("link")
        // With a link, the share is sent to ShareLandingActivity, and the intent that activity
        // starts is used to launch MainActivity, as the system would.
        val activity: Activity = if (link != null) {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            val landing = Robolectric.buildActivity(ShareLandingActivity::class.java, share).setup().get()
            val next = shadowOf(landing).nextStartedActivity
            Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        } else {
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }
        settle(300)
        printScreen("start")
        // Steps run in order, and empty items left by stray commas or spaces are dropped. Because
        // commas split steps, paste text cannot contain one.
        for (step in System.getProperty("steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                // The activity on screen now: a dark mode switch recreates the first one.
                step == "back" -> (ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull() ?: activity).onBackPressed()
                // Only the clipboard changes here. The text after paste= is used as is, spaces
                // inside it included.
                step.startsWith("paste=") -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("link", step.removePrefix("paste=")))
                // A value after wait= that is not a number throws NumberFormatException and ends
                // the run.
                step.startsWith("wait=") -> settle(step.removePrefix("wait=").toLong())
                else -> click(step)
            }
            // Each step gets 300 ms before its screen is printed.
            settle(300)
            printScreen(step)
            ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
            // activity is the first activity built, so this reports on that one even after a
            // recreation.
            if (activity.isFinishing) println("  (activity finishing)")
        }
        saveScreenshot(activity)
    }

    /**
     * For example, "default:pref_dark_mode=true;pref_theme_color=3|app_analytics:app_open_count=4"
     * stores a Boolean and an Int in the settings file and a Long in app_analytics.
     */
    private fun setPrefs(spec: String) {
        // Groups without a colon and pairs without an equals sign are skipped without notice.
        for (group in spec.split('|').filter { it.contains(':') }) {
            val file = group.substringBefore(':')
            val prefs = if (file == "default") androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
            else context.getSharedPreferences(file, Context.MODE_PRIVATE)
            val edit = prefs.edit()
            for (pair in group.substringAfter(':').split(';').filter { it.contains('=') }) {
                // Splitting at the first equals sign means a text value may itself contain more of
                // them.
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=')
                // The order of these cases decides the type. true or false wins first; a number
                // becomes an Int only in the default file; a default-file number too large for Int
                // falls through to Long; anything else becomes a String.
                when {
                    value == "true" || value == "false" -> edit.putBoolean(key, value.toBoolean())
                    value.toIntOrNull() != null && file == "default" -> edit.putInt(key, value.toInt())
                    value.toLongOrNull() != null -> edit.putLong(key, value.toLong())
                    else -> edit.putString(key, value)
                }
            }
            // commit writes synchronously, so the values exist before the activity starts.
            edit.commit()
        }
    }

    /** Runs the main looper while background threads finish their work. */
    private fun settle(ms: Long) {
        // Alternates 50 ms looper slices with 20 ms real sleeps, so both the virtual clock and
        // background threads advance. The do-while runs at least once, even for 0.
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun windows(): List<View> {
        // Reads WindowManagerGlobal's hidden mViews list by reflection, which holds every root
        // view added to the window manager, dialogs included. Later windows sit last, which is why
        // click searches the list reversed.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    private fun click(idName: String) {
        // The app's ids first, then Android's (a dialog's buttons are button1, button2, button3).
        val id = context.resources.getIdentifier(idName, "id", context.packageName).takeIf { it != 0 }
            ?: context.resources.getIdentifier(idName, "id", "android")
        // Searches from the topmost window down, so a dialog's button wins over a view with the
        // same id behind it. The view itself must also be shown.
        val view = windows().reversed().firstNotNullOfOrNull { it.findViewById<View>(id)?.takeIf { v -> v.isShown } }
            ?: error("no visible view with id $idName")
        view.performClick()
    }

    private fun printScreen(title: String) {
        println("== $title")
        for (root in windows()) {
            collectTexts(root).forEach { println("  $it") }
        }
    }

    /**
     * Depth-first walk that skips hidden subtrees. A TextView, including subclasses such as Button
     * and EditText, contributes its trimmed text and its children are not visited.
     */
    private fun collectTexts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) {
            val text = view.text?.toString()?.trim().orEmpty()
            return if (text.isNotEmpty()) listOf(text) else emptyList()
        }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        return emptyList()
    }

    private fun saveScreenshot(activity: Activity) {
        try {
            // The last window is taken as the topmost. With no windows, the activity's decor view
            // is used.
            val root = windows().lastOrNull() ?: activity.window.decorView
            // A zero width or height makes createBitmap throw, and the catch turns that into a
            // printed line, as it does for a failed native graphics load.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }
}
