/*
 * Schedules a periodic background job and, on each run, triggers the broadcaster's autonomous
 * cycle. syncSchedule either cancels the named job or enqueues it to run only with a network
 * connection. doWork checks the saved broadcaster config every time it fires, so clearing either
 * flag stops broadcasts even while the schedule still exists.
 */
package com.lorvador.app.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import java.util.concurrent.TimeUnit

/**
 * Periodic WorkManager job that runs the autonomous signal broadcast cycle
 * when auto-broadcast is enabled and Telegram is configured.
 */
class SignalBroadcastWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val UNIQUE_WORK_NAME = "lorvador_autonomous_signal_broadcast_v1"

        fun syncSchedule(context: Context, enabled: Boolean, intervalMinutes: Int) {
            // runCatching swallows any WorkManager exception, so the caller gets no sign that a
            // schedule change failed.
            runCatching {
                val workManager = WorkManager.getInstance(context.applicationContext)

                if (!enabled) {
                    workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
                    return
                }

                // Intervals are raised to WorkManager's 15-minute periodic minimum, so 5 becomes
                // 15 while 30 stays 30.
                val safeInterval = maxOf(15, intervalMinutes).toLong()
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val periodicRequest = PeriodicWorkRequest.Builder(
                    SignalBroadcastWorker::class.java,
                    safeInterval,
                    TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .build()

                // UPDATE changes an existing job with this name instead of adding a second one, so
                // repeated calls keep a single schedule.
                workManager.enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    periodicRequest
                )
            }
        }
    }

    override suspend fun doWork(): Result {
        val broadcaster = AffiliateSignalBroadcaster(applicationContext)
        val config = broadcaster.loadConfig()

        if (config.autoBroadcastEnabled && config.isTelegramReady) {
            broadcaster.runAutonomousBroadcastCycle()
        }

        // The job reports success even when it skips the cycle, so WorkManager keeps the period
        // without retrying.
        return Result.success()
    }
}
