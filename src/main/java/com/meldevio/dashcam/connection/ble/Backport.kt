package com.meldevio.dashcam.connection.ble

import android.util.SparseArray

/**
 * Parses raw BLE advertising bytes the way the platform's hidden ScanRecord.parseFromBytes does,
 * keeping only the manufacturer specific data.
 */
object Backport {
    class ScanRecord(val manufacturerSpecificData: SparseArray<ByteArray>)

    /**
     * The bytes are a run of AD structures: a length byte, then that many bytes of which the first
     * is the type. Type 0xFF holds a little-endian 16-bit company id followed by its data. A zero
     * length or a structure running past the end stops the parse.
     */
    fun parseFromBytes(scanRecord: ByteArray?): ScanRecord {
        val manufacturerData = SparseArray<ByteArray>()
        if (scanRecord != null) {
            var index = 0
            while (index < scanRecord.size) {
                val length = scanRecord[index].toInt() and 0xff
                if (length == 0 || index + length >= scanRecord.size) break
                val type = scanRecord[index + 1].toInt() and 0xff
                if (type == 0xff && length >= 3) {
                    val companyId = (scanRecord[index + 2].toInt() and 0xff) or
                            ((scanRecord[index + 3].toInt() and 0xff) shl 8)
                    manufacturerData.put(companyId, scanRecord.copyOfRange(index + 4, index + 1 + length))
                }
                index += length + 1
            }
        }
        return ScanRecord(manufacturerData)
    }
}
