package app.future

import oe.d1_2
import oe.z0_2
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Every future call delegates to underlying; the job's completion is mirrored in through the
 * handler registered in init.
 */
class JobListenableFuture<R>(
    val job: z0_2,
    val underlying: c3.c_2<R> = c3.c_2()
) : y9.a_2<R> {

    override fun isCancelled() = underlying.a is c3.a_2.c_2

    override fun a(listener: Runnable, executor: Executor) = underlying.a(listener, executor)

    /**
     * Acts on underlying only; job itself is not cancelled here.
     */
    override fun cancel(mayInterruptIfRunning: Boolean) = underlying.cancel(mayInterruptIfRunning)

    override fun isDone() = underlying.isDone

    override fun get() = underlying.get()

    override fun get(timeout: Long, timeUnit: TimeUnit) = underlying.get(timeout, timeUnit)

    init {
        // Mirror the job's completion into the underlying future
        (job as d1_2).C(false, true, JobCompletionHandler(this))
    }
}
