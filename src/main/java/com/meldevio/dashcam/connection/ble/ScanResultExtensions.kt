package com.meldevio.dashcam.connection.ble

import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Dashcam.DashcamLanguage
import com.meldevio.plugins.dashcam.Dashcam.DashcamModel
import com.meldevio.plugins.dashcam.Dashcam.DashcamVersion
import com.meldevio.plugins.dashcam.Enumerations.Transport
import com.polidea.rxandroidble2.scan.ScanResult
import java.io.IOException

/**
 * BLE advertisements carry the device information in one of two manufacturer fields [0x2143, 0xB2FD].
 * A model or language number not known to this app gives null.
 */
fun ScanResult.toDashcamDevice() : DashcamDevice? {
    // The 0x2143 field is preferred. The 0xB2FD field is read only when the first is missing or
    // empty.
    val data = scanRecord.manufacturerSpecificData.run {
        get(0x2143, byteArrayOf()).takeIf(ByteArray::isNotEmpty)
            ?: get(0xB2FD, byteArrayOf()).takeIf(ByteArray::isNotEmpty)
    } ?: run {
        return null
    }

    // Bytes 0..8 carry model, version, device number, language and connectable flag
    if (data.size < 9) {
        return null
    }

    // Each device-number byte is masked with 0xFF so it cannot sign-extend. For example, bytes
    // 3..6 = 0x10, 0x27, 0x00, 0x00 give the name "10000".
    return DashcamDevice.newBuilder().run {
        model = DashcamModel.forNumber(data[0].toInt()) ?: return null

        version = DashcamVersion.newBuilder().run {
            // Version bytes are not masked, so a byte of 0x80 or higher becomes negative here.
            major = data[1].toInt()
            minor = data[2].toInt()

            build()
        }

        // Bytes 3..6 hold the device number, little-endian
        name = ((((0L or (data[6].toLong() and 0xFF))
                        shl 8 or (data[5].toLong() and 0xFF))
                        shl 8 or (data[4].toLong() and 0xFF))
                        shl 8 or (data[3].toLong() and 0xFF)).toString()

        language = DashcamLanguage.forNumber(data[7].toInt()) ?: return null

        // Only exactly 0x01 counts as connectable. Every other value is false.
        connectable = data[8].toInt() == 0x01

        address = bleDevice.macAddress

        transport = Transport.ble

        build()
    }
}

@Throws(IOException::class)
private fun byteArrayToString(bytes: ByteArray): String =
    bytes.joinToString("") { String.format("%02X", it) }
