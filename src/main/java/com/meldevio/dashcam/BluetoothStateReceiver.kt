package com.meldevio.dashcam

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.meldevio.dashcam.jobs.StartReconnectWorker
import com.meldevio.plugins.dashcam.Enumerations
import timber.log.Timber

/**
 * Restarts reconnection when Bluetooth is switched on, but only if a Bluetooth Classic device is
 * remembered. The reconnect worker then signals the service to restart the background scan.
 */
class BluetoothStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        Timber.d("Bluetooth state has changed, now: %d", state)
        if (state != BluetoothAdapter.STATE_ON) {
            return
        }
        if (DashcamPreferences.from(context).lastDevice(Enumerations.Transport.btClassic) == null) {
            Timber.d("Did not have a connected device previously.")
            return
        }
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork(StartReconnectWorker.TASK_ID, ExistingWorkPolicy.REPLACE, StartReconnectWorker.buildWorkRequest())
    }
}
