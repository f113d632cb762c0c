package com.meldevio.dashcam.connection

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.meldevio.dashcam.DashcamPreferences
import com.meldevio.dashcam.DashcamService
import com.meldevio.dashcam.connection.ble.AmbarellaBleBridge
import com.meldevio.dashcam.connection.classic.AmbarellaBtClassicBridge
import com.meldevio.dashcam.connection.wifi.AmbarellaWifiBridge
import com.meldevio.dashcam.connection.wifidirect.AmbarellaWifiDirectBridge
import com.meldevio.dashcam.utils.SingleQueue
import com.meldevio.dashcam.utils.connectionNotScanning
import com.meldevio.plugins.dashcam.Dashcam
import com.meldevio.plugins.dashcam.Enumerations

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Main implementation of the dashcam service.  Routes communications between the implemented
 * bluetooth and wifi devices.
 */
class AmbarellaBridge : DashcamService, BluetoothFileTransfer {

    companion object {
        //
        // Pattern to filter names of devices that can be connected to via wifi or bluetooth
        val DEVICE_NAME_FILTER =
            Regex("^NBDVR[3456]22GW.*$")

        /**
         * Each pattern captures the value after its key. The leading greedy .* makes find() return
         * the last occurrence when a buffer contains the key more than once. The capture may be
         * empty.
         */
        val MSG_ID_EXTRACTOR = Regex(""".*msg_id":[ ]*([0-9]*).*""")
        val RVAL_EXTRACTOR = Regex(""".*rval":[ ]*([-0-9]*).*""")
        val TYPE_EXTRACTOR = Regex(""".*type":[ ]*"([a-zA-Z0-9_]*)".*""")
        val PARAM_EXTRACTOR = Regex(""".*param":[ ]*([-0-9]*).*""")
    }

    /**
     * Reading either preference before create() throws UninitializedPropertyAccessException.
     */
    private lateinit var androidPrefs: SharedPreferences
    private lateinit var dashcamPrefs: DashcamPreferences
    private var connections: MutableMap<Enumerations.Transport, AbstractConnectedDashcamService> =
        mutableMapOf()
    private var connectionStatusSubject
            : BehaviorSubject<Map<Enumerations.Transport, Dashcam.DashcamConnectionStatus>> =
        BehaviorSubject.create()
    /**
     * As a BehaviorSubject it replays the most recent response to each new subscriber.
     */
    val responses: BehaviorSubject<String> =
        BehaviorSubject.create() // Incoming responses from all links

    private val disposables = CompositeDisposable()
    private val workQueue = SingleQueue()

    /**
     * Token taken from the "param" of a msg_id 257 response.  While it is set (not -1), further
     * msg_id 257 requests are answered from it without contacting the dashcam.
     */
    var token = -1

    /**
     * Create the service.  Must be called before observeScan()
     */
    fun create(context: Context) {

        // Get the shared preferences
        androidPrefs = context.getSharedPreferences("dashcam", Context.MODE_PRIVATE)
        dashcamPrefs = DashcamPreferences.from(context)

        // Instantiate the dashcam service for each transport
        connections = mutableMapOf(
            Enumerations.Transport.ble to AmbarellaBleBridge(context),
            Enumerations.Transport.btClassic to AmbarellaBtClassicBridge(context),
            Enumerations.Transport.wifi to AmbarellaWifiBridge(context)
        )

        //
        // Wifi Direct is only added when the system provides the service.
        if (context.getSystemService(Context.WIFI_P2P_SERVICE) != null) {
            // When absent, getValue calls for wifiDirect throw NoSuchElementException.
            connections[Enumerations.Transport.wifiDirect] = AmbarellaWifiDirectBridge(context)
        }

        // Pipe responses from the dashcams to a central location
        connections.values.forEach { connection ->
            connection.responses.doOnNext { Timber.d("${connection.trafficTag()} <<< $it") }
                .subscribe(responses)
        }

        //
        // Use the state observers of the connected services to aggregate a map of all observed
        // connection statuses.  Enters as initialization as connection_not_scanning.
        connectionStatusSubject = BehaviorSubject.createDefault(connections.mapValues {
            // Initial status for every transport present in the map, including wifiDirect only
            // when it was added.
            connectionNotScanning()
        })

        // combineLatest emits only after every transport has reported a state. Until then the
        // default not-scanning map stays current.
        connections.entries.map { (transport, connection) ->
            connection.observeState().map { transport to it }
        }.let { observables ->
            Observable.combineLatest(observables) {
                it.map {
                    // combineLatest hands back an Array<Any>, so each element is cast back to its
                    // pair.
                    it as Pair<Enumerations.Transport, Dashcam.DashcamConnectionStatus>
                }.toMap()
            }
                .subscribe {
                    connectionStatusSubject.onNext(it)
                }
                .addTo(disposables)
        }
    }

    /**
     * Return the connection status for all of the supported transports.
     */
    fun connectionStatus() = connectionStatusSubject.distinctUntilChanged()

    override fun observeScan(
        transport: Enumerations.Transport,
        priority: ScanPriority,
        identifier: String?
    ): Observable<List<Dashcam.DashcamDevice>> {
        // getValue throws NoSuchElementException for a transport not in the map, which includes
        // every transport after release() or before create().
        return connections.getValue(transport).scan(priority, identifier)
    }

    override fun connect(device: Dashcam.DashcamDevice, parameters: Bundle?): Completable {
        return connections.getValue(device.transport).connect(device, parameters)
    }

    override fun disconnect(device: Dashcam.DashcamDevice, parameters: Bundle?): Completable {
        return connections.getValue(device.transport).disconnect(device, parameters)
    }

    fun isDeviceMarkedForUnpair(device: Dashcam.DashcamDevice) : Boolean =
        dashcamPrefs.isDeviceMarkedForUnpair(device.address)

    override fun isPaired(device: Dashcam.DashcamDevice): Single<Boolean> {
        when (device.transport) {
            Enumerations.Transport.btClassic, Enumerations.Transport.ble -> {
                // BLE devices are also checked through the Bluetooth classic bridge.
                return (connections.getValue(Enumerations.Transport.btClassic) as AmbarellaBtClassicBridge)
                    .isPaired(device)
            }
            else -> throw RuntimeException("Unsupported pairing request")
        }
    }

    override fun unpairNow(device: Dashcam.DashcamDevice): Single<Boolean> {
        return (connections.getValue(Enumerations.Transport.btClassic) as AmbarellaBtClassicBridge)
            .unpairFromSystemSettings(device)
    }

    override fun markForBondRemoval(device: Dashcam.DashcamDevice, yesNo: Boolean): Single<Boolean> {
        dashcamPrefs.markDeviceForUnpairing(device.address, yesNo)
        // Always reports true once the preference is written.
        return Single.just(true)
    }

    override fun resetConnection(transport: Enumerations.Transport): Completable {
        return Completable.fromAction {
            val connectionStatusMap = mutableMapOf<Enumerations.Transport, Dashcam.DashcamConnectionStatus>()
            // Only the given transport is overwritten. The next combined state emission replaces
            // this map again.
            connectionStatusSubject.value?.let {
                connectionStatusMap.putAll(it)
            }
            connectionStatusMap[transport] = connectionNotScanning()
            connectionStatusSubject.onNext(connectionStatusMap.toMap())
        }
    }
    override fun getConnectedIpAddress(device: Dashcam.DashcamDevice): Single<String> {
        return connections.getValue(device.transport).getConnectedIpAddress()
    }

    fun extractGroup(source: String, regex: Regex): String? {
        val results = regex.find(source)
        // Every extractor above has exactly one group. This guard only matters for a pattern
        // passed in without a group.
        return if (results == null || results.groups.size < 2) {
            null
        } else {
            results.groupValues[1]
        }
    }

    /**
     * A request is a String of the form
     *
     * {"token":318557767,"msg_id":1283}
     *
     * and the response is a string of the form
     *
     * {"rval":-1,"msg_id":1283,"param":0,"input":0}
     *
     * The response can span multiple calls to ConnectedDashcamService.responses so the individual
     * calls must be gather into a cohesive string for consumption.
     *
     * The response may never come in which case an exception is thrown on a timeout.
     */
    override fun send(
        device: Dashcam.DashcamDevice,
        request: String,
        timeout: Int
    ): Single<String> {

        // Extract the message id from the request string
        extractGroup(request, MSG_ID_EXTRACTOR)
            ?.toInt()
            ?.let { cmd ->

                val type: String? = if (cmd == 0x0001) {
                    // The "type" field is read only for msg_id 1 requests.
                    extractGroup(request, TYPE_EXTRACTOR)
                } else {
                    null
                }

                // A transport with no service in the map is reported as connectionLost rather than
                // throwing.
                val connectedService = connections[device.transport]
                return if (connectedService != null) {

                    // Fails with connectionLost if the transport is not connected. If the
                    // connection drops while waiting, switchMap disposes the queued send. take(1)
                    // ends after the first reply or error.
                    connectedService.observeState()
                        .map { it.status == Enumerations.Status.connected }
                        .distinctUntilChanged()
                        .switchMap {
                            if (!it) {
                                Observable.error<String>(
                                    ConnectedDashcamService.DashcamErrorException(
                                        Dashcam.DashcamError.connectionLost
                                    )
                                )
                            } else {
                                workQueue.enqueue(
                                    buildSendCompletable(
                                        connectedService,
                                        cmd,
                                        type,
                                        request,
                                        timeout
                                    )
                                ).toObservable()
                            }
                        }
                        .take(1)
                        .singleOrError()
                } else {
                    Single.error<String>(
                        ConnectedDashcamService.DashcamErrorException(
                            Dashcam.DashcamError.connectionLost
                        )
                    )
                }
            }
            ?: return Single.error(
                ConnectedDashcamService.DashcamErrorException(
                    Dashcam.DashcamError.commandError
                )
            )
    }
    /**
     * timeout is in seconds. When it expires, the cancellable below runs and a TimeoutException is
     * emitted and logged.
     */
    private fun buildSendCompletable(
        service: AbstractConnectedDashcamService, cmd: Int, type: String?, request: String, timeout: Int): Single<String> {
        return Single.create<String> { emitter ->
            val buffer = StringBuffer()
            // Counts '{' minus '}' across all chunks seen so far. Returning to zero marks the end
            // of one complete top-level object.
            var openBrackets = 0
            // 0x0101 is msg_id 257. While a token is held, the reply is built locally and the
            // dashcam is never contacted. It is also pushed into the service so other listeners on
            // responses still see a reply.
            if (cmd == 0x0101 && token != -1) {
                val cachedResponse = """{"rval":0,"msg_id":257,"param":$token}"""
                service.pushResponse(cachedResponse)
                emitter.onSuccess(cachedResponse)
            } else {
                var sendDisposable: Disposable? = null
                var readDisposable: Disposable? = service.responses
                    .concatMap { str ->
                        str.forEach {
                            // Chunks are joined across emissions. For example, `{"rval":0,"msg_`
                            // followed by `id":257,"param":5}` keeps the count at 1 until the
                            // final '}', then parses as one message.
                            buffer.append(it)
                            when (it) {
                                '{' -> openBrackets++
                                '}' -> {
                                    openBrackets--
                                    if (openBrackets < 0) {
                                        Timber.w("Discarding invalid messages.")
                                        buffer.delete(0, buffer.length)
                                        openBrackets = 0
                                    }
                                    if (openBrackets == 0) {
                                        val foundCmd =
                                            extractGroup(
                                                buffer.toString(),
                                                MSG_ID_EXTRACTOR
                                            )?.toInt()
                                        val rval =
                                            extractGroup(
                                                buffer.toString(),
                                                RVAL_EXTRACTOR
                                            )?.toInt()
                                        val foundType = extractGroup(buffer.toString(), TYPE_EXTRACTOR)
                                        // Complete objects for other msg_ids, or for another
                                        // setting type than the one asked for, are discarded, so
                                        // unrelated traffic on the shared link never completes
                                        // this request.
                                        if (foundCmd != null && foundCmd == cmd
                                            && (type == null || foundType == null || foundType == type)) {

                                            //
                                            // Return the message if it was an error
                                            if (rval != null && rval < 0) {
                                                // Negative rval replies are returned as they are,
                                                // and the token is not updated from them.
                                                return@concatMap Observable.just("${buffer}")
                                            }

                                            //
                                            // Return the message
                                            if (cmd == 0x0101) {
                                                // The token is taken only from a successful 257
                                                // reply. If "param" is absent or empty, the previous
                                                // token is kept.
                                                extractGroup(
                                                    buffer.toString(),
                                                    PARAM_EXTRACTOR
                                                )?.toInt()
                                                    ?.let { token = it }
                                            }
                                            return@concatMap Observable.just("${buffer}")
                                        } else {
                                            buffer.delete(0, buffer.length)
                                        }
                                    }
                                }
                            }
                        }
                        // The empty string means "no matching object yet" and is removed by the
                        // filter below.
                        Observable.just("")
                    }
                    .mergeWith(Observable.just("").doOnComplete {
                        // The request goes out when the merged empty item completes, after the
                        // responses above are subscribed, so a fast reply is not missed. A send
                        // failure fails the whole request.
                        sendDisposable = service.send(request)
                            .subscribe({},
                                { err ->
                                    Timber.e(err, "send failed - signaling error")
                                    emitter.onError(err)
                                })
                    }).filter {
                        it.isNotEmpty()
                    }.take(1)
                    .singleOrError()
                    .subscribe({
                        emitter.onSuccess(it)
                    }, { err ->
                        try {
                            emitter.onError(err)
                        } catch (e: Throwable) {
                            Timber.e(e)
                        }
                    })
                // Runs on dispose or timeout and stops both the response reader and the pending
                // send.
                emitter.setCancellable {
                    readDisposable?.dispose()
                    sendDisposable?.dispose()
                    readDisposable = null
                    sendDisposable = null
                }
            }
        }
            .timeout(timeout.toLong(), TimeUnit.SECONDS)
            .doOnError { Timber.e(it) }
    }

    /**
     * Open the file transfer socket. After opening the socket, it is possible
     * to invoke the other functions in this class.
     */
    override fun openBtFileTransferSocket(device: Dashcam.DashcamDevice): Single<Boolean> {
        return (connections.getValue(Enumerations.Transport.btClassic) as BluetoothFileTransfer)
            .openBtFileTransferSocket(device)
    }

    /**
     * Download a file from the dashcam to target over the Bluetooth classic link.
     */
    override fun download(device: Dashcam.DashcamDevice, target: String) : Single<Long> {
        return (connections.getValue(Enumerations.Transport.btClassic) as BluetoothFileTransfer)
            .download(device, target)
    }

    /**
     * Upload source to the dashcam over the Bluetooth classic link.
     */
    override fun upload(device: Dashcam.DashcamDevice, source: String) : Single<Long> {
        return (connections.getValue(Enumerations.Transport.btClassic) as BluetoothFileTransfer)
            .upload(device, source)
    }

    /**
     * Close the file transfer socket.
     */
    override fun closeBtFileTransferSocket(device: Dashcam.DashcamDevice): Single<Boolean> {
        return (connections.getValue(Enumerations.Transport.btClassic) as BluetoothFileTransfer)
            .closeBtFileTransferSocket(device)
    }

    fun isBluetoothDeviceConnectable(device: Dashcam.DashcamDevice): Boolean {
        // Delegates to the Bluetooth classic bridge.
        val btClassicBridge = (connections.getValue(Enumerations.Transport.btClassic) as AmbarellaBtClassicBridge)
        return btClassicBridge.isBluetoothDeviceConnectable(device.address)
    }
    fun release() {
        Timber.d("AmbarellaBridge.release")
        connections.values.forEach {
            it.release()
        }
        connections.clear()
        // clear() rather than dispose() leaves the container usable if create() is called again.
        disposables.clear()
    }
}
