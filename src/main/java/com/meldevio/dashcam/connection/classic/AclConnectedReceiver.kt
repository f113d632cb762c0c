/*
 * Reacts to a Bluetooth classic ACL link coming up by starting the dashcam connection service, but
 * only for the dashcam last remembered on the classic transport. The receiver loads that stored
 * device from the preferences and drops the event if the address differs, if the device is marked
 * for unpairing, or if its major version is 10 or more. Otherwise it hands the stored device to
 * the service as serialized bytes.
 */
package com.meldevio.dashcam.connection.classic

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.meldevio.dashcam.DashcamConnectionService
import com.meldevio.dashcam.DashcamPreferences
import com.meldevio.plugins.dashcam.Enumerations
import timber.log.Timber

class AclConnectedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // A broadcast without a device extra is ignored.
                val device: BluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return

                Timber.d("ACL_CONNECTED - device: $device - check if this is a HFP connected Dash Cam now.")

                val prefs = DashcamPreferences.from(context)
                // In this case, we are only interested in the BTCLASSIC transport
                val lastDevice = prefs.lastDevice(Enumerations.Transport.btClassic)

                if (lastDevice == null ||
                    lastDevice.address != device.address) {

                    Timber.d("Ignoring $device")
                    return
                }

                if (prefs.isDeviceMarkedForUnpair(device.address)) {
                    Timber.d("Device is marked for unpairing - ignoring!")
                    return
                }

                // Only major versions below 10 go on: version 9.x passes, while 10.0 is dropped.
                if (lastDevice.version.major >= 10) {
                    Timber.d("Remembered device's major version is > 10 - ignoring!")
                    return
                }

                with(Intent(context, DashcamConnectionService::class.java)) {
                    action = DashcamConnectionService.ACTION_ACL_CONNECTION_DISCOVERED
                    putExtra(DashcamConnectionService.EXTRA_DEVICE, lastDevice.toByteArray())

                    // A non-null binder is treated as the service already running, so a plain
                    // start is enough. Otherwise the service is asked to go foreground, and from
                    // Android O the foreground start call is used.
                    if (DashcamConnectionService.binder != null) {
                        context.startService(this)
                    } else {
                        putExtra(DashcamConnectionService.EXTRA_FOREGROUND_REQUESTED, true)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(this)
                        } else {
                            context.startService(this)
                        }
                    }
                }
            }
        }
    }
}
