/*
 * Maps each scan priority to a BLE scan mode; both priorities give the low-latency mode.
 */
package com.meldevio.dashcam.connection.ble

import com.meldevio.dashcam.connection.ScanPriority
import com.polidea.rxandroidble2.scan.ScanSettings

fun ScanPriority.toScanMode(): Int = when (this) {
    ScanPriority.UserInterface -> ScanSettings.SCAN_MODE_LOW_LATENCY
    ScanPriority.Background -> ScanSettings.SCAN_MODE_LOW_LATENCY
}
