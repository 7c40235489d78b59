/*
 * Holds one main-thread path and two background pools, each created along with the instance.
 */
package app.download

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * The app's threads: dispatcher runs on the main thread (LiveData values are set there),
 * taskExecutor for short network lookups, ioExecutor for file and database work.
 */
class AppExecutors {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posts every command, even when called from the main thread, so a command never runs inline.
     */
    private val mainExecutor = Executor { command -> mainHandler.post(command) }

    val dispatcher: ExecutorCoroutineDispatcher = object : ExecutorCoroutineDispatcher() {
        override val executor: Executor get() = mainExecutor

        override fun dispatch(context: CoroutineContext, block: Runnable) = mainExecutor.execute(block)

        // Nothing to close: the main looper keeps running.
        override fun close() {}
    }
    /**
     * Up to three lookups run at once; any more wait in the queue.
     */
    val taskExecutor: Executor = Executors.newFixedThreadPool(3)
    /**
     * One thread, so file and database jobs run one at a time in the order they are submitted.
     */
    val ioExecutor: Executor = Executors.newSingleThreadExecutor()
    val executor: Executor get() = dispatcher.executor
}
