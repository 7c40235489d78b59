/*
 * Writes the app's ART profile off the calling thread. Kind 0 creates a single-thread executor and
 * queues a kind 1 copy with the same context, which calls ProfileInstaller.writeProfile.
 */
package app.util;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileInstallTask implements Runnable {
    public final int kind;
    public final Context context;


    public ProfileInstallTask(Context context , int kind ) {
        this.kind = kind;
        this.context = context;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = this.context;
                // A core size of 0 with a keep-alive of 0 lets the one worker thread end as soon
                // as its queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ProfileInstallTask(context, 1));
                return;
            // Any kind other than 0 writes the profile directly on the thread that calls run.
            default:
                // This form runs its callbacks with Runnable::run, so on this same worker
                // thread.
                androidx.profileinstaller.ProfileInstaller.writeProfile(this.context);
                return;
        }
    }


}
