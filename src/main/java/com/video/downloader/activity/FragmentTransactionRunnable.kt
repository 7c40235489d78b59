/*
 * Swaps a fragment into the main container and records its tag as the newest stack entry.
 */
package com.video.downloader.activity

import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R

/**
 * Puts fragment into the container of activity_main and moves tag to the end of the activity's
 * fragmentStack, dropping an earlier entry of the same tag.
 */
class FragmentTransactionRunnable(
    private val activity: MainActivity,
    private val fragment: Fragment,
    private val tag: String
) : Runnable {
    override fun run() {
        // commit only schedules the swap, which runs later on the main thread, after the stack
        // below has been updated.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
        // For example, [home, settings, tutorial] with tag settings becomes [home, tutorial,
        // settings].
        activity.fragmentStack.remove(tag)
        activity.fragmentStack.add(tag)
    }
}
