package com.meldevio.dashcam.extensions

import com.cyritro.sweetblue.rx.RxBleDevice
import com.meldevio.dashcam.connection.ble.Backport
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Dashcam.DashcamLanguage
import com.meldevio.plugins.dashcam.Dashcam.DashcamModel
import com.meldevio.plugins.dashcam.Dashcam.DashcamVersion
import com.meldevio.plugins.dashcam.Enumerations.Transport

/**
 * Returns null when the manufacturer data is missing or shorter than 9 bytes, or its model or
 * language number is not known to this app.
 */
fun RxBleDevice.toDashcamDevice(
    transport: Transport = Transport.ble
): DashcamDevice? {
    val scanResponse = Backport.parseFromBytes(this.scanRecord)
    // A missing id yields the empty default, which triggers the fallback to the second id.
    var scanRecordData = scanResponse.manufacturerSpecificData.get(8515, byteArrayOf())
    if (scanRecordData.isEmpty()) {
        scanRecordData = scanResponse.manufacturerSpecificData.get(45821, byteArrayOf())
    }
    // Layout: model, major, minor, four name bytes, language, connectable flag.
    if (scanRecordData.size < 9) return null
    // Bytes 3..6 hold the device name as a little-endian unsigned 32-bit number.
    val deviceName = ((scanRecordData[6].toLong() and 0xffL) shl 24) or
            ((scanRecordData[5].toLong() and 0xffL) shl 16) or
            ((scanRecordData[4].toLong() and 0xffL) shl 8) or
            (scanRecordData[3].toLong() and 0xffL)
    return DashcamDevice.newBuilder()
        .setModel(DashcamModel.forNumber(scanRecordData[0].toInt()) ?: return null)
        .setVersion(
            DashcamVersion.newBuilder()
                .setMajor(scanRecordData[1].toInt())
                .setMinor(scanRecordData[2].toInt())
                .build()
        )
        .setName("$deviceName")
        .setLanguage(DashcamLanguage.forNumber(scanRecordData[7].toInt()) ?: return null)
        .setConnectable(scanRecordData[8].toInt() == 1)
        .setAddress(this.bleDevice.macAddress)
        .setTransport(transport)
        .build()
}
