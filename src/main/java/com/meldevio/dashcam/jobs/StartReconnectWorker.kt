/*
 * WorkManager job that waits for Bluetooth to be on and then asks the connection service to
 * reconnect. buildWorkRequest makes a one-time request with no constraints. doWork returns retry
 * while the adapter is off, so WorkManager reschedules it under the request's backoff until it can
 * send the local broadcast and succeed.
 */
package com.meldevio.dashcam.jobs

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.meldevio.dashcam.DashcamConnectionService

import java.util.concurrent.TimeUnit

class StartReconnectWorker (appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams)
{
    companion object
    {
        const val TASK_ID = "reconnect"

        fun buildWorkRequest(): OneTimeWorkRequest
        {
            // Linear backoff adds one minute per attempt, so the first three retries wait 1, 2 and
            // 3 minutes.
            return OneTimeWorkRequest.Builder(StartReconnectWorker::class.java)
                .setConstraints(Constraints.Builder().build())
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    1,
                    TimeUnit.MINUTES
                )
                .build()
        }
    }

    override fun doWork(): Result
    {
        val btManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val btAdapter = btManager.adapter

        // Retry until bluetooth is enabled
        if(!btAdapter.isEnabled)
        {
            return Result.retry()
        }

        // Signal the service to kick off reconnect
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcastSync(Intent(DashcamConnectionService.ACTION_WELCOME_BACK))

        // sendBroadcastSync runs any registered receivers before it returns, so success is
        // reported only after they have handled the intent.
        return Result.success()
    }
}
