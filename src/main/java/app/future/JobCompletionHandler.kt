/*
 * Copies a finished job's outcome onto its owner's settable future: failures set the inner cause
 * when present, cancellation cancels it, success only requires it done.
 */
package app.future

import java.util.concurrent.CancellationException

class JobCompletionHandler(
    val owner: JobListenableFuture<*>
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        when {
            cause != null && cause !is CancellationException -> owner.underlying.setException(cause.cause ?: cause)
            cause != null -> owner.underlying.cancel(true)
            else -> require(owner.underlying.isDone)
        }
    }
}
