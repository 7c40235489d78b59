/*
 * Exposes a coroutine Job as a ListenableFuture by passing every future method to a
 * SettableFuture. A JobCompletionHandler registered at construction makes the future fail or
 * cancel when the job does. On normal completion the handler only requires that the result was
 * already set, so whoever runs the job must set underlying first.
 */
package app.future

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class JobListenableFuture<R>(
    val job: Job,
    val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> {

    override fun isCancelled() = underlying.isCancelled

    override fun addListener(listener: Runnable, executor: Executor) = underlying.addListener(listener, executor)

    /**
     * Cancels only the future; the job itself is not cancelled here.
     */
    override fun cancel(mayInterruptIfRunning: Boolean) = underlying.cancel(mayInterruptIfRunning)

    override fun isDone() = underlying.isDone

    override fun get() = underlying.get()

    override fun get(timeout: Long, timeUnit: TimeUnit) = underlying.get(timeout, timeUnit)

    /**
     * Runs after both properties are assigned, since the handler reads underlying;
     * invokeImmediately true makes an already finished job call it at once.
     */
    init {
        // Mirror the job's completion into the underlying future
        @OptIn(InternalCoroutinesApi::class)
        job.invokeOnCompletion(false, true, JobCompletionHandler(this))
    }
}
