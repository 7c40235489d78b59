package app.download

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's threads: dispatcher runs on the main thread (LiveData values are set there),
 * taskExecutor for short network lookups, ioExecutor for file and database work.
 */
class AppExecutors {
    private val mainHandler = Handler(Looper.getMainLooper())

    val dispatcher: ExecutorCoroutineDispatcher =
        Executor { command -> mainHandler.post(command) }.asCoroutineDispatcher() as ExecutorCoroutineDispatcher
    val taskExecutor: Executor = Executors.newFixedThreadPool(3)
    val ioExecutor: Executor = Executors.newSingleThreadExecutor()
    val executor: Executor get() = dispatcher.executor
}
