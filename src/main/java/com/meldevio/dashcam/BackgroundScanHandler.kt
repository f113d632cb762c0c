/*
 * Starts, stops and reads a background Bluetooth LE scan for one remembered device. From Android O
 * the scan runs through the RxAndroidBle background scanner, which delivers results to
 * BackgroundResultReceiver via a PendingIntent. Older versions instead start
 * LegacyBackgroundScanService with the MAC address and priority. The same PendingIntent is rebuilt
 * for cancelling, so stopping a scan depends on getBackgroundDiscoveryIntent producing a matching
 * intent each time.
 */
package com.meldevio.dashcam

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.connection.ble.toScanMode
import com.meldevio.dashcam.connection.ble.toDashcamDevice
import com.meldevio.plugins.dashcam.Dashcam
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings

object BackgroundScanHandler {

    fun getBackgroundDiscoveryIntent(context: Context): PendingIntent {
        val intent = Intent(context, BackgroundResultReceiver::class.java)
        // A fixed request code and an identical target intent make each call return a
        // PendingIntent matching the one the scan started with, which lets cancelBackgroundScan
        // stop it.
        return PendingIntent.getBroadcast(
            context, DashcamConnectionService.REQUEST_CODE_RECONNECT,
            intent,
            // The system fills in the scan results, so the intent must be mutable from Android 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
    }


    fun startBackgroundScan(
        context: Context,
        device: Dashcam.DashcamDevice,
        priority: ScanPriority
    ): Boolean {
        val client = RxBleClient.create(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = getBackgroundDiscoveryIntent(context)

            // Reset before starting, so the receiver forwards the device once for this new scan.
            BackgroundResultReceiver.clearLastHandledResult()

            val filter = ScanFilter.Builder()
                .setDeviceAddress(device.address)
                .build()

            // You can optionally use scan settings for more battery efficient scan
            val settings = ScanSettings.Builder().setScanMode(priority.toScanMode()).build()
            client.backgroundScanner
                .scanBleDeviceInBackground(intent, settings, filter)
        } else {
            val intent = Intent(context, LegacyBackgroundScanService::class.java)
            intent.action = LegacyBackgroundScanService.ACTION_SCAN_FOR_DEVICE
            intent.putExtra(
                LegacyBackgroundScanService.EXTRA_MAC_ADDRESS, device.address
            )
            intent.putExtra(
                LegacyBackgroundScanService.EXTRA_SCAN_PRIORITY, priority.ordinal
            )
            context.startService(intent)
        }
        // The result is true on every path.
        return true
    }

    fun cancelBackgroundScan(context: Context, intent: PendingIntent) {
        val client = RxBleClient.create(context)
        // Below Android O nothing is cancelled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            client.backgroundScanner
                .stopBackgroundBleScan(intent)
        }
    }

    fun extractDevicesFromIntent(context: Context, intent: Intent): List<Dashcam.DashcamDevice> {
        val client = RxBleClient.create(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            client.backgroundScanner.onScanResultReceived(intent)
                .mapNotNull { it.toDashcamDevice() }
        } else {
            listOf()
        }
    }
}
