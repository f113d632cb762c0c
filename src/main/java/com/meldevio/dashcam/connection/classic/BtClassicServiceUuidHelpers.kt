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
        // The filter does not check which device sent ACTION_UUID, so the first UUID broadcast
        // from any device completes the Single.
        return RxBroadcastReceivers
            .fromIntentFilter(context, IntentFilter(BluetoothDevice.ACTION_UUID))
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { bluetoothDevice.fetchUuidsWithSdp() }
            .firstOrError()
    }

    @Suppress("unused")
    fun printActionUuidIntent(intent: Intent) {
        Timber.d("UUID intent: $intent")

        val deviceExtra = intent.extras?.keySet() ?: emptySet<String>()

        for (key in deviceExtra) {
            when (key) {
                BluetoothDevice.EXTRA_UUID -> {
                    intent.extras?.getParcelableArray(key)?.forEach { uuid ->
                        Timber.d("UUID retrieved: ${(uuid as ParcelUuid).uuid}")
                    }
                }
            }
        }
    }
}
