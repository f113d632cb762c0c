package com.meldevio.dashcam

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.connection.ble.AmbarellaBleBridge
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

/**
 * The background scan below Android 8, where the system can not deliver scan results through a
 * PendingIntent: a BLE scan for the one remembered address. The first match goes to
 * DashcamConnectionService, then the scan stops and so does this service.
 */
class LegacyBackgroundScanService : Service() {
    companion object {
        const val ACTION_SCAN_FOR_DEVICE = "com.meldevio.dashcam.ACTION_SCAN_FOR_DEVICE"
        const val EXTRA_MAC_ADDRESS = "mac_address"
        const val EXTRA_SCAN_PRIORITY = "scan_priority"
    }

    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.getStringExtra(EXTRA_MAC_ADDRESS)
        if (intent?.action != ACTION_SCAN_FOR_DEVICE || address == null) {
            return START_NOT_STICKY
        }
        val priority = ScanPriority.values()[intent.getIntExtra(EXTRA_SCAN_PRIORITY, ScanPriority.Background.ordinal)]
        disposables.clear()
        val bleBridge = AmbarellaBleBridge(this)
        // The bridge's own subscriptions end with its scan.
        Disposables.fromAction(bleBridge::release).addTo(disposables)
        bleBridge.scan(priority, address)
            .filter { it.isNotEmpty() }
            .firstElement()
            .subscribe({ devices ->
                Timber.d("Legacy background scan found $address")
                startService(
                    Intent(this, DashcamConnectionService::class.java)
                        .setAction(DashcamConnectionService.ACTION_LEGACY_BLE_DEVICE_DISCOVERED)
                        .putExtra(DashcamConnectionService.EXTRA_DEVICE, devices.first().toByteArray())
                )
                stopSelf()
            }, {
                Timber.e(it, "Legacy background scan failed")
                stopSelf()
            })
            .addTo(disposables)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
