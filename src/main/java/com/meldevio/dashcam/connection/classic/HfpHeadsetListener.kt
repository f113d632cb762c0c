/*
 * Acts as the callback for a headset profile proxy request. When the HFP proxy connects, it finds
 * the first connected device that passes isNextbaseDevice and passes it to onConnect. The proxy is
 * closed in the finally block after this single check, so each proxy is checked once.
 */
package com.meldevio.dashcam.connection.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import timber.log.Timber

/**
 * This class listens for the HFP profile proxy and reports a connected Nextbase dashcam.
 */
class HfpHeadsetListener(private val onConnect: (BluetoothDevice) -> Unit) : BluetoothProfile.ServiceListener {
    /**
     * Holds the last headset proxy received, which is already closed once onServiceConnected
     * returns.
     */
    var bluetoothProfile: BluetoothProfile? = null

    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        Timber.d("BP: onServiceConnected: $profile")
        if (profile == BluetoothProfile.HEADSET) {
            bluetoothProfile = proxy
            val headsetProfile = bluetoothProfile as BluetoothHeadset

            try {
                if (headsetProfile.connectedDevices.isNotEmpty()) {
                    // Report the first connected Nextbase dashcam.
                    headsetProfile.connectedDevices.firstOrNull {
                        it.isNextbaseDevice()
                    }?.let(onConnect)
                }
            } catch (t: Throwable) {
                // Errors from the device query or from onConnect are logged, not rethrown.
                Timber.e(t, "BP: While setting up.")
            } finally {
                Timber.e("BP: Closing Profile Proxy")
                BluetoothAdapter.getDefaultAdapter()
                    ?.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
            }
        }
    }

    override fun onServiceDisconnected(profile: Int) {
        // Do nothing.
    }
}
