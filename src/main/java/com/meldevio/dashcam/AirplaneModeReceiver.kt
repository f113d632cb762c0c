/*
 * Reacts to airplane-mode broadcasts by scheduling a Bluetooth reconnect once airplane mode is
 * switched off. It reads the current system setting instead of relying on the intent extra. It
 * stops if airplane mode is on or if no classic-Bluetooth device is remembered in
 * DashcamPreferences. Otherwise it enqueues StartReconnectWorker as unique work.
 */
package com.meldevio.dashcam

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.meldevio.dashcam.jobs.StartReconnectWorker
import com.meldevio.plugins.dashcam.Enumerations
import timber.log.Timber

class AirplaneModeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_AIRPLANE_MODE_CHANGED) {
            // The extra is only logged; the decision below comes from the system setting, where
            // any non-zero value counts as on.
            Timber.d("state from intent: %b", intent.getBooleanExtra("state", false))
            val isEnabled = Settings.System.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON, 0
            ) != 0
            Timber.d("Airplane mode has changed, now: %s", if (isEnabled) "ON" else "OFF")

            if (isEnabled) {
                // Airplane mode has been turned ON, don't do anything.
                return
            }
            val connection = DashcamPreferences.from(context).lastDevice(Enumerations.Transport.btClassic)
            if (connection == null) {
                Timber.d("Did not have a connected device previously.")
                return
            }

            val reconnectWork = StartReconnectWorker.buildWorkRequest()
            // REPLACE under a fixed task ID means several quick toggles leave just one pending
            // reconnect request, the newest one.
            WorkManager
                    .getInstance(context)
                    .enqueueUniqueWork(StartReconnectWorker.TASK_ID, ExistingWorkPolicy.REPLACE, reconnectWork);
        }
    }
}
