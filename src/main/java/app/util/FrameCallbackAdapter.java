/*
 * Lets a plain Runnable act as a Choreographer frame callback that runs it on every frame,
 * ignoring the frame time.
 */
package app.util;

import android.view.Choreographer;

public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final Runnable runnable;



    public FrameCallbackAdapter(Runnable runnable) {
        this.runnable = runnable;
    }


    @Override
    public final void doFrame(long j) {
        this.runnable.run();
    }


}
