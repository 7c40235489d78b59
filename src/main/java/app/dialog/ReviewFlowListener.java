/*
 * Stores the ReviewInfo from a review flow request on the owning RateRequest and logs whether the
 * task completed and succeeded.
 */
package app.dialog;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

public final class ReviewFlowListener implements OnCompleteListener<ReviewInfo> {
    public final RateRequest owner;

    public ReviewFlowListener(RateRequest rateRequest) {
        this.owner = rateRequest;
    }

    @Override
    public final void onComplete(Task<ReviewInfo> task) {
        RateRequest rateRequest = owner;
        try {
            Log.i("VideoDownloader", "requestReviewFlow " + task.isComplete() + " , " + task.isSuccessful());
            // A failed or incomplete task leaves reviewInfo as it was; any throwable, including
            // one from getResult, is swallowed.
            if (task.isComplete() && task.isSuccessful()) {
                rateRequest.reviewInfo = task.getResult();
            }
        } catch (Throwable ignored) {
        }
    }
}
