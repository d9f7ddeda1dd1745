/*
 * Stand-in for androidx.work (WorkManager), which no reachable registry serves. It is not the
 * library: it holds only the members that HealthCheckWorker calls. Each unique periodic request
 * runs its worker once every interval on the main Looper; UPDATE replaces the earlier request.
 */
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class WorkerParameters internal constructor()

abstract class CoroutineWorker(val applicationContext: Context, params: WorkerParameters) {
    abstract suspend fun doWork(): Result

    abstract class Result {
        companion object {
            fun success(): Result = Success()
        }
    }

    private class Success : Result()
}

enum class ExistingPeriodicWorkPolicy { UPDATE }

class PeriodicWorkRequest private constructor(
    val workerClass: Class<out CoroutineWorker>,
    val intervalMs: Long,
) {
    class Builder(
        private val workerClass: Class<out CoroutineWorker>,
        private val interval: Long,
        private val unit: TimeUnit,
    ) {
        /**
         * Uses the interval exactly, unlike the library, which raises a period under fifteen
         * minutes to fifteen minutes.
         */
        fun build() = PeriodicWorkRequest(workerClass, unit.toMillis(interval))
    }
}

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val scheduled = ConcurrentHashMap<String, Runnable>()

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        policy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) {
        scheduled.remove(uniqueWorkName)?.let(handler::removeCallbacks)
        val run = object : Runnable {
            override fun run() {
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters())
                // The next period starts once doWork has finished.
                worker::doWork.startCoroutine(Continuation(EmptyCoroutineContext) {
                    if (scheduled[uniqueWorkName] === this) handler.postDelayed(this, request.intervalMs)
                })
            }
        }
        scheduled[uniqueWorkName] = run
        handler.postDelayed(run, request.intervalMs)
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance per application. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
