package app.dialog;

import android.util.Log;

import app.review.ReviewFlowInfo;
import app.task.PendingTask;
import app.task.TaskListener;

public final class ReviewFlowListener implements TaskListener {
    public final DownloadFailedToggleListener owner;

    public ReviewFlowListener(DownloadFailedToggleListener downloadFailedToggleListener) {
        this.owner = downloadFailedToggleListener;
    }

    /**
     * Keeps the review info only when the task is complete and successful. Otherwise, or if
     * anything throws, the previous reviewInfo stays.
     */
    @Override
    public final void onDone(PendingTask task) {
        DownloadFailedToggleListener downloadFailedToggleListener = owner;
        try {
            Log.i("VideoDownloader", "requestReviewFlow " + task.isComplete() + " , " + task.isSuccessful());
            if (task.isComplete() && task.isSuccessful()) {
                downloadFailedToggleListener.reviewInfo = (ReviewFlowInfo) task.getResult();
            }
        } catch (Throwable ignored) {
        }
    }
}
