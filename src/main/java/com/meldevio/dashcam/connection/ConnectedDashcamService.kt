package com.meldevio.dashcam.connection

import android.os.Bundle

import com.meldevio.plugins.dashcam.Dashcam.DashcamConnectionStatus
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Dashcam.DashcamError
import com.meldevio.plugins.dashcam.Enumerations.Transport

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * connect defaults its parameters to null but disconnect has no default, so disconnect callers
 * must pass null explicitly. DashcamErrorException's message is its reason's name, which the
 * plugin hands to Dart.
 */
interface ConnectedDashcamService {
    companion object {
        /**
         * Bundle key for the optional connect and disconnect parameters. The Bundle itself may be
         * null, so readers need a default.
         */
        const val PARAM_SHOULD_FORGET = "shouldForget"
    }

    /**
    Network discovery. Scans in various ways.
    Should internally include failover to other methods, as necessary.
    The collection passed to the onNext method may incrementally
    contain previously-provided results.
     */
    fun scan(priority: ScanPriority, identifier: String? = null): Observable<List<DashcamDevice>>

    /**
    Responsible for connecting to the given device.
     */
    fun connect(device: DashcamDevice, parameters: Bundle? = null): Completable

    /**
    Instructs the service layer to disconnect.
     */
    fun disconnect(device: DashcamDevice, parameters: Bundle?): Completable

    /**
    Performs a complete release of the implementing layer.
    Sockets, connectivity listeners, handlers, threads, etc, etc.
    must all be manually closed/terminated. Upon return, the
    implementation must be ready for garbage collection.
     */
    fun release()

    /**
    Reconnects to the provided transport.
     */
    fun resetConnection(transport: Transport): Completable

    /**
    Observe the operational connection the dashcam. This MUST be shared by all
    subscribers, i.e. using publish/autoconnect semantics
     */
    fun observeState(): Observable<DashcamConnectionStatus>

    /**
    Transmit a full packet. If no reply is expected, return the result when
    a successful transmission is completed. In no case should return results
    emit before transmission.
     */
    fun send(request: String): Completable

    /**
    If we have an object that implements an IP connection, receive the
    connected IP address. If this object is disconnected, return an error.
     */
    fun getConnectedIpAddress(): Single<String>

    /*
    Whether the service supports transferring files
     */
    fun supportsFileTransfer(): Boolean

    /*
    Whether the service supports scanning the network to discover devices
     */
    fun supportsDiscover(): Boolean

    /**
    A transport-generic dashcam error with a reason
     */
    class DashcamErrorException(val reason: DashcamError) : Exception(reason.name)
}
