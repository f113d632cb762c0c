/*
 * Discovers nearby dashcams over Bluetooth LE and publishes them as a ranked, regularly refreshed
 * list, while mirroring scan progress into a status subject. The scan follows the adapter state
 * reported by RxBleClient. A mapped state error sets an error status and emits an empty list.
 * Otherwise a SweetBlue scan is combined with a 500 ms ticker, so entries unseen for four seconds
 * drop out even when no advertisements arrive. The latest snapshot is shared between the scan's
 * merge step and the ticker stage, and subscriptions in the composite are cleared by disconnect
 * and release.
 */
package com.meldevio.dashcam.connection.ble

import android.content.Context
import android.os.Bundle
import com.cyritro.sweetblue.ScanFilter
import com.cyritro.sweetblue.ScanOptions
import com.cyritro.sweetblue.rx.RxDiscoveryEvent
import com.meldevio.dashcam.connection.AbstractConnectedDashcamService
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.extensions.nextbaseRxBleManager
import com.meldevio.dashcam.extensions.toDashcamDevice
import com.meldevio.dashcam.utils.Mappers
import com.meldevio.dashcam.utils.connectionError
import com.meldevio.dashcam.utils.connectionNotScanning
import com.meldevio.dashcam.utils.connectionScanning
import com.meldevio.dashcam.utils.ImmutableMap
import com.meldevio.plugins.dashcam.Dashcam
import com.polidea.rxandroidble2.RxBleClient
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Implementation of [AbstractConnectedDashcamService] for Ambarella based dashcams
 */
class AmbarellaBleBridge (private val context: Context) : AbstractConnectedDashcamService(context) {

    /**
     * BehaviorSubject replays the latest status to each new observer of observeState, starting as
     * not scanning before any scan runs.
     */
    internal val connectionStatus : BehaviorSubject<Dashcam.DashcamConnectionStatus> =
        BehaviorSubject.createDefault(connectionNotScanning())

    private val rxBleClient = RxBleClient.create(context)

    private val disposables = CompositeDisposable()
    private var mgrStateDisposable: Disposable? = null

    override fun observeState(): Observable<Dashcam.DashcamConnectionStatus> {
        return connectionStatus
    }

    override fun scan(priority: ScanPriority, identifier: String?): Observable<List<Dashcam.DashcamDevice>> {
        Timber.d(
            "scan: priority: $priority, identifier: $identifier, bleClient.state: ${rxBleClient.state}"
        )

        // Snapshot of devices keyed by discovery event, with the time each was last seen; it is
        // captured per scan call, written by the final map stage and read by the merge step for
        // each new event.
        var scanResults: Map<RxDiscoveryEvent, Date> = emptyMap()

        val manager = nextbaseRxBleManager(context.applicationContext)
        // Keeps events whose device converts to a dashcam, then rebuilds the snapshot: earlier
        // entries with the same MAC address are removed first so a device never appears twice, and
        // the event is re-added with the current time only if it was discovered or rediscovered;
        // any other event kind just removes the device.
        val theScan = manager.scan(scanFilter(identifier, priority))
                .filter { it.device().toDashcamDevice() != null }
                .map { discoveryEvent ->

                    scanResults.toMutableMap().apply {
                        filter {
                            discoveryEvent.macAddress() == it.key.macAddress()
                        }.forEach {
                            remove(it.key)
                        }

                        if (discoveryEvent.wasDiscovered() || discoveryEvent.wasRediscovered()) {
                            put(discoveryEvent, Date())
                        }

                    }.let { ImmutableMap.create(it) }
                }
                .doOnSubscribe {
                    connectionStatus.onNext(
                        connectionScanning()
                    )
                }
                .doOnTerminate {
                    // Status resets both when the scan completes or errors and when it is
                    // disposed, as happens when switchMap moves to a new adapter state or the
                    // caller unsubscribes.
                    connectionStatus.onNext(
                        connectionNotScanning()
                    )
                }
                .doOnDispose {
                    connectionStatus.onNext(
                        connectionNotScanning()
                    )
                }

        // Kept until disconnect or release clears disposables. Each scan call replaces the
        // subscription of the one before.
        mgrStateDisposable?.let { disposables.remove(it) }
        mgrStateDisposable = manager.observeMgrStateEvents().subscribe {
            Timber.d("SweetBlue manager state update: $it")
        }.addTo(disposables)

        // Each adapter state, beginning with the current one, restarts the inner pipeline through
        // switchMap, so scanning runs only while the state maps to no error.
        return rxBleClient
            .observeStateChanges()
            .startWith(rxBleClient.state)
            .doOnSubscribe { Timber.d("BleScan.Started") }
            .doOnTerminate { Timber.d("BleScan.Stopped") }
            .doOnDispose { Timber.d("BleScan.Disposed") }
            .doOnSubscribe {
                connectionStatus.onNext(
                    connectionScanning()
                )
            }
            .switchMap { rxBleClientState ->
                val bleClientError = Mappers.mapRxBleStateError(rxBleClientState)

                // A non-null error halts scanning for this state: subscribers get one empty list
                // until the adapter state changes again.
                if (bleClientError != null) {
                    Timber.e("Error: $bleClientError")
                    connectionStatus.onNext(
                        connectionError(bleClientError)
                    )
                    Observable.just(emptyList())
                } else {
                    // combineLatest waits for the first scan event, then emits on every tick and
                    // every scan update with the newest snapshot, so the age check below runs at
                    // least every 500 ms.
                    Observable
                        .combineLatest(
                            Observable
                                .interval(500, TimeUnit.MILLISECONDS)
                                .doOnDispose { Timber.d("BleScanTimer.Disposed") }
                                .map { 1 },
                            theScan,
                            BiFunction { _: Int, f: Map<RxDiscoveryEvent, Date> -> f }
                        )
                        .map { scanResultList ->
                            val now = Date()

                            scanResultList.toMutableMap().apply {
                                // Removes entries last seen more than 4000 ms ago: one stamped at
                                // 1000 ms survives a tick at 5000 ms (difference 4000 is not
                                // greater) and is removed at 5500 ms. The non-null assertion holds
                                // because each key comes from the map itself.
                                filter { (now.time - get(it.key)!!.time) > 4000 }.forEach { remove(it.key) }
                            }
                        }
                        .map { scanList ->
                            scanResults = ImmutableMap.create(scanList)

                            // The pruned map stored above becomes the base for the next scan
                            // event; devices are ordered strongest signal first (-50 before -80),
                            // and distinctUntilChanged drops ticks that leave the list unchanged.
                            scanList
                                    .keys
                                    .sortedByDescending {
                                        it.rssi()
                                    }.mapNotNull {
                                        it.device().toDashcamDevice()
                                    }
                        }
                        .distinctUntilChanged()
                }
            }
    }

    /**
     * With an identifier, only an exact MAC address match is acknowledged; without one, only names
     * whose normalized form starts with "nextbase". UserInterface priority requests a
     * high-priority scan.
     */
    private fun scanFilter(identifier: String?, priority: ScanPriority) = ScanOptions().withScanFilter(
        ScanFilter { scanEvent ->
            if (identifier != null) {
                if (identifier == scanEvent.macAddress()) {
                    ScanFilter.Please.acknowledge()
                } else {
                    ScanFilter.Please.ignore()
                }
            } else {
                if (scanEvent.name_normalized().startsWith("nextbase")) {
                    ScanFilter.Please.acknowledge()
                } else {
                    ScanFilter.Please.ignore()
                }
            }
        }
    ).asHighPriority(priority == ScanPriority.UserInterface)

    override fun connect(device: Dashcam.DashcamDevice, parameters: Bundle?): Completable {
        return Completable.complete()
    }

    override fun disconnect(device: Dashcam.DashcamDevice, parameters: Bundle?): Completable {
        // Device and parameters are ignored; every tracked subscription, including the
        // manager-state log, is cleared before not scanning is reported.
        return Completable.fromAction {
            disposables.clear()
        }.doOnComplete {
            connectionStatus.onNext(
                connectionNotScanning()
            )
        }
    }

    override fun getConnectedIpAddress(): Single<String> {
        return Single.just("")
    }

    override fun send(json: String): Completable {
        return Completable.complete()
    }

    override fun release() {
        // After dispose the composite immediately disposes anything added later, so a
        // manager-state subscription from a scan called after release ends at once.
        disposables.clear()
        disposables.dispose()
    }

    override fun supportsDiscover(): Boolean {
        return true
    }

    override fun supportsFileTransfer(): Boolean {
        return false
    }

    override fun trafficTag(): String {
        return TRAFFIC_TAG
    }

    companion object {
        private const val TRAFFIC_TAG = "BLE"
        private val WRITE_CHARACTERISTIC_ID = UUID.fromString("11111111-616d-6261-5f69-645f62617365")
        private val READ_CHARACTERISTIC_ID = UUID.fromString("33333333-616d-6261-5f69-645f62617365")
    }
}
