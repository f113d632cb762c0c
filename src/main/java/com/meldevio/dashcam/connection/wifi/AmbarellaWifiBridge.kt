/*
 * Manages the connection to a dashcam that serves its own Wi-Fi network: it scans for the camera's
 * SSID, joins that network, requests and waits for it, then opens a command socket whose input is
 * read on a ReaderThread. All progress is published through the connectionStatus subject, and
 * observeState turns those statuses into side effects: holding a high-performance Wi-Fi lock while
 * connected and watching for a manual reconnect after a failed connect. A network callback started
 * in init reports SSID changes, which drive the reconnect on startup, waitForNetworkBind and the
 * auto-connect watch. release undoes what init and the running connects set up.
 */
package com.meldevio.dashcam.connection.wifi

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle

import com.github.karczews.rxbroadcastreceiver.RxBroadcastReceivers
import com.meldevio.dashcam.DashcamPreferences
import com.meldevio.dashcam.connection.ConnectedDashcamService
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.connection.shared.ReaderThread
import com.meldevio.dashcam.connection.shared.WifiBasedBridge
import com.meldevio.dashcam.utils.connectionConnected
import com.meldevio.dashcam.utils.connectionConnecting
import com.meldevio.dashcam.utils.connectionError
import com.meldevio.dashcam.utils.connectionNotScanning
import com.meldevio.dashcam.utils.connectionScanning
import com.meldevio.dashcam.utils.dashcamModelBySsid
import com.meldevio.plugins.dashcam.Dashcam.DashcamConnectionStatus
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Dashcam.DashcamError
import com.meldevio.plugins.dashcam.Enumerations

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import timber.log.Timber

class AmbarellaWifiBridge(context: Context) : WifiBasedBridge(context) {

    /**
     * Registered in init and unregistered in release; its SSID reports drive startup reconnect,
     * waitForNetworkBind and auto-connect.
     */
    private val ssidListener = SsidListeningNetworkCallback(context)
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    internal val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Holds the lock only while connected; getAndSet(null) before release means a lock is released
     * at most once, even if observeState and release both reach it.
     */
    private val wifiLock = AtomicReference<WifiManager.WifiLock>()

    internal val context = context
    internal val disposables = CompositeDisposable()
    internal var preferences = DashcamPreferences.from(context)

    /**
     * Starts as not-scanning, so value is never null; connect relies on this when it reads
     * value!!.
     */
    internal val connectionStatus: BehaviorSubject<DashcamConnectionStatus> =
        BehaviorSubject.createDefault(connectionNotScanning())
    /**
     * Kept outside disposables so it can be replaced or stopped on its own by startAutoConnect and
     * stopAutoConnect.
     */
    private var autoConnectDisposable: Disposable? = null
    /**
     * Kept in a field so requestNetwork can unregister the previous callback before a retry or a
     * new request.
     */
    private var debugNetworkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            ssidListener
        )

        // Only the first SSID report is used: if the phone is already on the last saved Wi-Fi
        // device's network at startup, the socket is opened without going through connect.
        ssidListener.ssidChanges()
            .take(1L)
            .subscribe(Consumer { maybeSsid ->
                maybeSsid.ifPresent { ssid ->
                    val lastDevice = preferences.lastDevice(Enumerations.Transport.wifi)
                    if (lastDevice != null && ssid == lastDevice.address) {
                        val device = mapSsid(ssid)
                        connectionStatus.onNext(connectionConnecting(device))

                        // We're currently connected to the WiFi network
                        waitForNetworkBind(ssid)
                            .subscribeOn(Schedulers.newThread())
                            .andThen(connectSocket(ssid))
                            .subscribe(
                                Action {
                                    val dev = mapSsid(ssid)
                                    connectionStatus.onNext(connectionConnected(dev))
                                },
                                Consumer<Throwable> { error ->
                                    Timber.e(error, "WiFi reconnect issue")
                                    // A failed reconnect drops the saved device so the next start
                                    // does not try it again.
                                    preferences.removeLastDevice(Enumerations.Transport.wifi)
                                    connectionStatus.onNext(connectionError(DashcamError.tryAgain))
                                }
                            )
                            .addTo(disposables)
                    }
                }
            })
            .addTo(disposables)
    }

    override fun observeState(): Observable<DashcamConnectionStatus> {
        // The side effects below run once per subscriber for every status, including the current
        // one that the BehaviorSubject replays on subscribe.
        return connectionStatus
            .doOnNext {
                if (it.status == Enumerations.Status.connected) {
                    // The null check keeps a second connected status from creating another lock.
                    if (wifiLock.get() == null) {
                        val newLock = wifiManager.createWifiLock(
                            WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "MeldeVioConnect"
                        )
                        newLock.acquire()
                        wifiLock.set(newLock)
                    }
                } else if (it.status == Enumerations.Status.notScanning ||
                    it.status == Enumerations.Status.connectionError
                ) {
                    wifiLock.getAndSet(null)?.release()
                }

                if (it.status == Enumerations.Status.connectionError
                    && it.error == DashcamError.connectionFailedManualWifiConnectionRequired
                ) {
                    // Only the manual-connection error starts the watch; any other status,
                    // including the connecting status posted once the watch fires, stops it again.
                    startAutoConnect(it.device.address)
                } else {
                    stopAutoConnect()
                }
            }
    }

    override fun supportsDiscover(): Boolean {
        return false
    }

    override fun scan(priority: ScanPriority, identifier: String?): Observable<List<DashcamDevice>> {
        // startWith supplies the current Wi-Fi state so the first decision does not wait for a
        // state broadcast; later broadcasts re-evaluate it.
        return RxBroadcastReceivers.fromIntentFilter(context, WIFI_STATE_CHANGED_FILTER)
            .map {
                wifiManager.isWifiEnabled
            }
            .startWith(wifiManager.isWifiEnabled)
            .subscribeOn(AndroidSchedulers.mainThread())
            .switchMap { enabled ->
                if (!enabled) {
                    connectionStatus.onNext(connectionError(DashcamError.wifiNotEnabled))
                    Observable.just(emptyList())
                } else {
                    RxBroadcastReceivers.fromIntentFilter(context, WIFI_SCAN_RESULTS_FILTER)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            // The scanning status is posted before startScan, so results cannot
                            // arrive ahead of it.
                            connectionStatus.onNext(connectionScanning())
                        }
                        .doOnSubscribe { wifiManager.startScan() }
                        .map {
                            // Each results broadcast yields the whole filtered list of cached scan
                            // results, not only new entries.
                            fetchAndFilterResults(identifier)
                        }
                        .timeout(15, TimeUnit.SECONDS)
                        .onExceptionResumeNext(Observable.empty())
                        .doOnComplete {
                            connectionStatus.onNext(connectionNotScanning())
                        }
                }
            }
            .doOnDispose { connectionStatus.onNext(connectionNotScanning()) }
    }

    internal fun fetchAndFilterResults(identifier: String?): List<DashcamDevice> {
        val results = wifiManager.scanResults
        return results
            .filter { scanResult ->
                if (identifier != null) {
                    // Prefix match: with identifier "CAM", SSIDs "CAM 01" and "CAM" pass, "MY CAM"
                    // does not.
                    scanResult.SSID.startsWith(identifier)
                } else {
                    // Without an identifier the fixed default prefix, including its trailing
                    // space, selects the cameras.
                    scanResult.SSID.startsWith("NEXTBASE ")
                }
            }
            .map { mapScanResult(it) }
    }

    override fun connect(device: DashcamDevice, parameters: Bundle?): Completable {
        Timber.d("Requested to connect: ${device.address}")

        // Relies on the declared order of Status: any status at or after connecting counts as
        // busy, and the call completes without doing anything.
        if (connectionStatus.value!!.status.ordinal >= Enumerations.Status.connecting.ordinal) {
            Timber.e("Will not reconnect, already in progress or connected")
            Thread.dumpStack()
            return Completable.complete()
        }

        // A device found over another transport needs the WiFi parameters
        if (device.transport != Enumerations.Transport.wifi && parameters == null) {
            return Completable.error(IOException("Invalid parameters passed for WiFi connection"))
        }

        // An ssid parameter overrides the device address, so a device found over another transport
        // can name its Wi-Fi network; otherwise the address is the SSID.
        val deviceSsid = (parameters?.get("ssid") as String?) ?: device.address
        // Without a password a saved or open network is used.
        val devicePassword = parameters?.get("password") as String? ?: ""

        val dev = DashcamDevice.newBuilder(device)
            .setAddress(deviceSsid)
            .setTransport(Enumerations.Transport.wifi)
            .build()

        // Runs when subscribed: the saved device is cleared first, so a failed connect leaves
        // nothing to reconnect to on the next start.
        var chain = Completable.create { emitter ->
            // Clear any previously saved WiFi device
            preferences.removeLastDevice(Enumerations.Transport.wifi)

            if (!wifiManager.isWifiEnabled) {
                // Enable WiFi if not enabled
                wifiManager.isWifiEnabled = true
            }

            val wifiInfo = wifiManager.connectionInfo
            // connectionInfo reports the SSID in quotes, so it is unquoted before comparing with
            // the plain SSID.
            if (NetworkUtils.unquoteSsid(wifiInfo?.ssid) == deviceSsid) {
                // We're currently connected to the WiFi network
                emitter.onComplete()
            } else {
                Timber.d("About to add the WiFi config: $deviceSsid")
                val netId = NetworkUtils.findOrAddConfig(
                    wifiManager,
                    deviceSsid,
                    devicePassword
                )
                // A network id of -1 is treated as a failed config lookup or add.
                if (netId == -1) {
                    emitter.onError(IOException("Adding network config failed"))
                } else {
                    val success = NetworkUtils.enableAndConnectNetwork(wifiManager, netId)
                    if (success) {
                        // We connected to the network
                        emitter.onComplete()
                    } else {
                        emitter.onError(IOException("Enabling the network failed"))
                    }
                }
            }
        }

        // Order matters: the network must be joined, then requested and seen by the SSID listener,
        // before the socket can be opened on it.
        chain = chain
            .andThen(requestNetwork(deviceSsid))
            .andThen(connectSocket(deviceSsid))
            .doOnSubscribe {
                connectionStatus.onNext(connectionConnecting(dev))
            }
            .doOnComplete {
                connectionStatus.onNext(connectionConnected(dev))
            }
            .onErrorComplete {
                // Unlike dev, this keeps the device's original transport but carries the SSID as
                // address, which observeState passes to startAutoConnect.
                val fallbackDevice = device.toBuilder().setAddress(deviceSsid).build()
                connectionStatus.onNext(
                    connectionError(
                        DashcamError.connectionFailedManualWifiConnectionRequired,
                        fallbackDevice
                    )
                )
                true
            }

        return chain
    }

    private fun requestNetwork(ssid: String): Completable {
        return Completable
            .fromAction {
                Timber.d("Request the network")
                if (debugNetworkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(debugNetworkCallback!!)
                    debugNetworkCallback = null
                }
                // A new callback per attempt; the previous one is unregistered first so each retry
                // leaves at most one registered.
                debugNetworkCallback = DebugPrintingNetworkCallback()
                connectivityManager
                    .requestNetwork(buildNetworkRequest(ssid), debugNetworkCallback!!)
            }
            .andThen(waitForNetworkBind(ssid))
            .timeout(30, TimeUnit.SECONDS)
            .retry(3)
            .doOnTerminate {
                if (debugNetworkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(debugNetworkCallback!!)
                    debugNetworkCallback = null
                }
            }
    }

    private fun buildNetworkRequest(ssid: String): NetworkRequest {
        // Asks for a Wi-Fi network other than cellular, with the SSID as network specifier.
        return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .setNetworkSpecifier(ssid)
            .build()
    }

    internal fun connectSocket(ssid: String): Completable {
        var chain = Completable.create { emitter ->
            var deviceAddress: InetAddress
            // Traffic opened from this thread is accounted under this tag, and tagSocket below
            // applies it to the socket.
            TrafficStats.setThreadStatsTag(1200)

            Timber.d("Opening WiFi socket")

            deviceAddress = cameraAddress()

            socket = Socket()

            // Bound before connect; the matching unbind runs in the reader's end listener and in
            // disconnect.
            NetworkUtils.bindWifiNetwork(
                context = context,
                ssid = ssid
            )
            socket?.connect(InetSocketAddress(deviceAddress, cameraPort()))
            TrafficStats.tagSocket(socket!!)

            commandInputStream = socket?.getInputStream()
            commandOutputStream = socket?.getOutputStream()
            if (socket?.isConnected == true) {
                Timber.d("WiFi socket is open")
                // The reader owns the input stream; when it ends, the listener closes the socket
                // and both streams and posts not-scanning, which also releases the Wi-Fi lock
                // through observeState.
                ReaderThread(commandInputStream!!, responses, "WiFi")
                    .setEndListener {
                        Timber.d("ReaderThread.endListener called, closing sockets.")
                        socket?.close()

                        // close streams
                        commandInputStream?.close()
                        commandOutputStream?.close()

                        // send status out
                        Timber.d("Sent status not scanning.")
                        connectionStatus.onNext(connectionNotScanning())

                        NetworkUtils.unbindWifiNetwork(context)
                    }
                    .start()
                emitter.onComplete()
            } else {
                emitter.onError(IOException("While connecting the WiFi"))
            }
        }

        // Allows at most three retries, waiting 1 s, 2 s and then 3 s, since the counter already
        // reads 1, 2 and 3 when each timer starts; the fourth error fails the connect. The counter
        // is created per subscription, so each new connect starts again from zero.
        chain = chain.retryWhen { error ->
            val times = AtomicLong()
            error
                .flatMap {
                    if (times.getAndIncrement() == 3L) return@flatMap Flowable.error<Long>(it)
                    Timber.e("While connecting the socket: ${it.message} - retry: ${times.get()}")
                    Flowable.timer(times.get(), TimeUnit.SECONDS)
                }
        }

        return chain
    }

    override fun disconnect(device: DashcamDevice, parameters: Bundle?): Completable {
        return Completable.create { emitter ->
            if (parameters != null && parameters.getBoolean(ConnectedDashcamService.PARAM_SHOULD_FORGET)) {
                preferences.removeLastDevice(Enumerations.Transport.wifi)
            }

            NetworkUtils.unbindWifiNetwork(context)
            NetworkUtils.removeNetwork(wifiManager, device.address)
            emitter.onComplete()
        }
            .doOnComplete {
                connectionStatus.onNext(connectionNotScanning())
            }
    }

    override fun supportsFileTransfer(): Boolean {
        return true
    }

    override fun trafficTag(): String {
        return TRAFFIC_TAG
    }

    override fun getConnectedIpAddress(): Single<String> {
        val wifiInfo = wifiManager.connectionInfo
        val ip = wifiInfo.ipAddress

        return Single.just(
            String.format(
                Locale.US,
                "%d.%d.%d.%d",
                ip and 0xff,
                ip shr 8 and 0xff,
                ip shr 16 and 0xff,
                ip shr 24 and 0xff
            )
        )
    }

    internal fun waitForNetworkBind(ssid: String): Completable {
        // startWith the current SSID lets this complete at once when the network is already up;
        // otherwise it waits for the listener to report it.
        return ssidListener
            .ssidChanges()
            .startWith(ssidListener.currentSsid())
            .filter {
                it.isPresent && it.get() == ssid
            }
            .take(1)
            .ignoreElements()
    }

    override fun send(request: String): Completable {
        return Completable.fromAction {
            // With no open output stream nothing is written and the call still completes.
            commandOutputStream?.write(request.toByteArray())
        }
            .doOnSubscribe {
                Timber.d("WiFi >>> $request")
            }
            .subscribeOn(Schedulers.io())
    }

    override fun release() {
        // The SSID listener is unregistered, the connects and the auto-connect watch are
        // disposed and a held WiFi lock is released.
        connectivityManager.unregisterNetworkCallback(ssidListener)
        disposables.clear()
        stopAutoConnect()
        wifiLock.getAndSet(null)?.release()
    }

    private fun startAutoConnect(ssid: String) {
        Timber.d("Starting autoconnect for $ssid")

        // Any earlier watch is disposed first, so repeated manual-connection errors keep only one
        // watch.
        autoConnectDisposable?.dispose()

        autoConnectDisposable = ssidListener
            .ssidChanges()
            .observeOn(Schedulers.io())
            .subscribe(Consumer { maybeSsid ->
                maybeSsid.executeIfPresent { connectedSsid ->
                    if (ssid == connectedSsid) {
                        Timber.d("Reconnected to the device via WiFi, therefore will connect now.")

                        val device = mapSsid(ssid)
                        connectionStatus.onNext(connectionConnecting(device))

                        waitForNetworkBind(ssid)
                            .subscribeOn(Schedulers.newThread())
                            .andThen(connectSocket(ssid))
                            .subscribe(
                                Action {
                                    val dev = mapSsid(ssid)
                                    connectionStatus.onNext(connectionConnected(dev))
                                },
                                Consumer<Throwable> { error ->
                                    Timber.e(error, "WiFi reconnect issue")
                                    preferences.removeLastDevice(Enumerations.Transport.wifi)
                                    connectionStatus.onNext(connectionError(DashcamError.tryAgain))
                                }
                            )
                            .addTo(disposables)
                    }
                }
            })
    }

    private fun stopAutoConnect() {
        autoConnectDisposable?.dispose()
    }

    private fun mapScanResult(scanResult: ScanResult): DashcamDevice {
        // The SSID becomes name, address and the source of the model.
        return mapSsid(scanResult.SSID)
    }

    internal fun mapSsid(ssid: String): DashcamDevice {
        return DashcamDevice
            .newBuilder()
            .setName(ssid)
            .setAddress(ssid)
            .setTransport(Enumerations.Transport.wifi)
            .setModel(dashcamModelBySsid(ssid))
            .build()
    }

    companion object {
        /**
         * Used by scan to follow Wi-Fi being turned on and off.
         */
        private val WIFI_STATE_CHANGED_FILTER =
            IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)

        internal val WIFI_SCAN_RESULTS_FILTER = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

        private const val TRAFFIC_TAG = "WiFi"
    }
}
