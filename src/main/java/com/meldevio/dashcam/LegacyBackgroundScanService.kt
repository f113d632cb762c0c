package com.meldevio.dashcam

import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.IBinder
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.connection.ble.toScanMode
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Dashcam.DashcamLanguage
import com.meldevio.plugins.dashcam.Dashcam.DashcamModel
import com.meldevio.plugins.dashcam.Dashcam.DashcamVersion
import com.meldevio.plugins.dashcam.Enumerations.Transport
import timber.log.Timber

/**
 * The background scan below Android 8, where the system can not deliver scan results through a
 * PendingIntent: an LE scan for the one remembered address. The first match goes to
 * DashcamConnectionService, then the scan stops and so does this service.
 */
class LegacyBackgroundScanService : Service() {
    companion object {
        const val ACTION_SCAN_FOR_DEVICE = "com.meldevio.dashcam.ACTION_SCAN_FOR_DEVICE"
        const val EXTRA_MAC_ADDRESS = "mac_address"
        const val EXTRA_SCAN_PRIORITY = "scan_priority"
    }

    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.getStringExtra(EXTRA_MAC_ADDRESS)
        if (intent?.action != ACTION_SCAN_FOR_DEVICE || address == null) {
            return START_NOT_STICKY
        }
        val priority = ScanPriority.values()[intent.getIntExtra(EXTRA_SCAN_PRIORITY, ScanPriority.Background.ordinal)]
        // Null while Bluetooth is off.
        val leScanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        if (leScanner == null) {
            Timber.w("Bluetooth LE scanner not available, not scanning for $address.")
            stopSelf()
            return START_NOT_STICKY
        }
        stopScan()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.toDashcamDevice() ?: return
                Timber.d("Legacy background scan found ${device.address}")
                stopScan()
                startService(
                    Intent(this@LegacyBackgroundScanService, DashcamConnectionService::class.java)
                        .setAction(DashcamConnectionService.ACTION_LEGACY_BLE_DEVICE_DISCOVERED)
                        .putExtra(DashcamConnectionService.EXTRA_DEVICE, device.toByteArray())
                )
                stopSelf()
            }

            override fun onScanFailed(errorCode: Int) {
                Timber.e("Legacy background scan failed: $errorCode")
                stopSelf()
            }
        }
        scanner = leScanner
        scanCallback = callback
        leScanner.startScan(
            listOf(ScanFilter.Builder().setDeviceAddress(address).build()),
            ScanSettings.Builder().setScanMode(priority.toScanMode()).build(),
            callback
        )
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopScan()
        super.onDestroy()
    }

    private fun stopScan() {
        scanCallback?.let { scanner?.stopScan(it) }
        scanCallback = null
        scanner = null
    }

    /**
     * Same advertising layout as RxBleDevice.toDashcamDevice: manufacturer data 0x2143, else
     * 0xB2FD, holding model, major, minor, four name bytes, language and connectable flag.
     */
    private fun ScanResult.toDashcamDevice(): DashcamDevice? {
        val record = scanRecord ?: return null
        val data = record.getManufacturerSpecificData(8515)?.takeIf { it.isNotEmpty() }
            ?: record.getManufacturerSpecificData(45821) ?: return null
        if (data.size < 9) return null
        val deviceName = ((data[6].toLong() and 0xffL) shl 24) or
                ((data[5].toLong() and 0xffL) shl 16) or
                ((data[4].toLong() and 0xffL) shl 8) or
                (data[3].toLong() and 0xffL)
        return DashcamDevice.newBuilder()
            .setModel(DashcamModel.forNumber(data[0].toInt()))
            .setVersion(DashcamVersion.newBuilder().setMajor(data[1].toInt()).setMinor(data[2].toInt()).build())
            .setName("$deviceName")
            .setLanguage(DashcamLanguage.forNumber(data[7].toInt()))
            .setConnectable(data[8].toInt() == 1)
            .setAddress(device.address)
            .setTransport(Transport.ble)
            .build()
    }
}
