/*
 * Reports device status to the server in the background through WorkManager. It runs on a
 * 30-minute periodic schedule and also as one-off runs on demand. ensureScheduled and
 * enqueueImmediate both build requests that wait for a network connection and pass a source label
 * as input data. doWork reads that label, hands it to ApiClient.reportDeviceStatusNow and turns
 * the outcome into success or retry.
 */
package com.fenriza.notify.device

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenriza.notify.data.ApiClient
import java.util.concurrent.TimeUnit

class DeviceStatusSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // Work that has no source in its input is reported under the periodic label.
        val source = inputData.getString(KEY_SOURCE) ?: "background_periodic"
        // A failed report, unreachable server included, returns retry, so WorkManager reruns it
        // with backoff.
        return if (runCatching { ApiClient.reportDeviceStatusNow(applicationContext, source = source) }.getOrDefault(false)) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "nebula-device-status-periodic"
        private const val IMMEDIATE_WORK_NAME = "nebula-device-status-immediate"
        private const val KEY_SOURCE = "source"

        fun ensureScheduled(context: Context) {
            // With the unique name and UPDATE, calling this again, for example on every app start,
            // keeps a single periodic job and updates its request instead of adding another.
            val workRequest = PeriodicWorkRequestBuilder<DeviceStatusSyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    workDataOf(
                        KEY_SOURCE to "background_periodic",
                    )
                )
                .build()

            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                workRequest,
            )
        }

        fun enqueueImmediate(context: Context, source: String) {
            val workRequest = OneTimeWorkRequestBuilder<DeviceStatusSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    workDataOf(
                        KEY_SOURCE to source,
                    )
                )
                .build()

            // REPLACE cancels any pending or running immediate report and enqueues this one. A
            // burst of calls therefore ends with one run carrying the latest source.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workRequest,
            )
        }
    }
}
