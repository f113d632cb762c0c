/*
 * Each operation returns an RxJava type: observeScan gives an Observable of device lists and takes
 * an optional identifier, connect, disconnect and resetConnection give a Completable, and the rest
 * give a Single with a Boolean or String result.
 */
package com.meldevio.dashcam

import android.os.Bundle

import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Enumerations

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The dashcam operations offered to the plugin, implemented by the routing bridge and the
 * connection service that wraps it.
 */
interface DashcamService {
    fun observeScan(transport: Enumerations.Transport, priority: ScanPriority, identifier: String?): Observable<List<DashcamDevice>>

    /**
     * Kotlin takes the null default for parameters from this declaration, so implementations may
     * not declare their own, and callers may pass only the device.
     */
    fun connect(device: DashcamDevice, parameters: Bundle? = null): Completable

    fun disconnect(device: DashcamDevice, parameters: Bundle? = null): Completable

    fun isPaired(device: DashcamDevice): Single<Boolean>

    fun unpairNow(device: DashcamDevice): Single<Boolean>

    fun markForBondRemoval(device: DashcamDevice, yesNo: Boolean): Single<Boolean>

    fun resetConnection(transport: Enumerations.Transport): Completable

    fun getConnectedIpAddress(device: DashcamDevice): Single<String>

    fun send(device: DashcamDevice, request: String, timeout: Int): Single<String>
}
