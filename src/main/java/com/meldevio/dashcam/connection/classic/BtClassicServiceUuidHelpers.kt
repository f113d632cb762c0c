/*
 * Asks a classic Bluetooth device for its service UUIDs over SDP and returns the matching
 * ACTION_UUID broadcast as a Single, with a helper to log such intents. The broadcast receiver is
 * subscribed on the main thread, and the SDP fetch is started when the Single is subscribed.
 */
package com.meldevio.dashcam.connection.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import com.github.karczews.rxbroadcastreceiver.RxBroadcastReceivers
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

object BtClassicServiceUuidHelpers {
    @SuppressLint("MissingPermission")
    fun discoverServiceUuid(context: Context, bluetoothDevice: BluetoothDevice): Single<Intent> {
        // ACTION_UUID broadcasts of other devices are skipped, so the first one from the given
        // device completes the Single.
        return RxBroadcastReceivers
            .fromIntentFilter(context, IntentFilter(BluetoothDevice.ACTION_UUID))
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { bluetoothDevice.fetchUuidsWithSdp() }
            .filter { it.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) == bluetoothDevice }
            .firstOrError()
    }

    @Suppress("unused")
    fun printActionUuidIntent(intent: Intent) {
        Timber.d("UUID intent: $intent")

        // An intent without extras gives no keys, so only the intent itself is logged.
        val extraKeys = intent.extras?.keySet() ?: emptySet<String>()

        for (key in extraKeys) {
            when (key) {
                BluetoothDevice.EXTRA_UUID -> {
                    // Each entry of the UUID array is cast to ParcelUuid before its UUID is
                    // logged.
                    intent.extras?.getParcelableArray(key)?.forEach { uuid ->
                        Timber.d("UUID retrieved: ${(uuid as ParcelUuid).uuid}")
                    }
                }
            }
        }
    }
}
