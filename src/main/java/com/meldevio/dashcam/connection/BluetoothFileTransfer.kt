package com.meldevio.dashcam.connection

import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice

import io.reactivex.Single

/**
 * File transfer over the Bluetooth Classic data socket: open it, download or upload, close it.
 */
interface BluetoothFileTransfer {
    fun openBtFileTransferSocket(device: DashcamDevice): Single<Boolean>

    fun closeBtFileTransferSocket(device: DashcamDevice): Single<Boolean>

    /** Result: the number of bytes written to [target]. */
    fun download(device: DashcamDevice, target: String): Single<Long>

    /** Result: the number of bytes sent from [source]. */
    fun upload(device: DashcamDevice, source: String): Single<Long>
}
