/*
 * Runs as a WorkManager periodic job whose only action is starting CommandExecutionService in the
 * foreground, and it returns success whatever the service does. schedule registers the job under a
 * single unique name with the UPDATE policy, so a repeat call changes the existing job's interval
 * rather than adding a second job.
 */
package com.privinix.bikeagent

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class HealthCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Health check: start the CommandExecutionService in the foreground.
        val intent = Intent(applicationContext, CommandExecutionService::class.java)
        applicationContext.startForegroundService(intent)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "bike_agent_periodic_health_check"

        fun schedule(context: Context, intervalSeconds: Long) {
            // Integer division drops partial minutes, and results below 15 are raised to 15: 21600
            // s gives 360 min, 600 s gives 15.
            val minutes = maxOf(15L, intervalSeconds / 60) // WorkManager minimum is 15 min
            val request = PeriodicWorkRequest.Builder(
                HealthCheckWorker::class.java,
                minutes,
                TimeUnit.MINUTES,
            ).build()
            WorkManager.getInstance(context.createDeviceProtectedStorageContext())
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    request,
                )
        }
    }
}
