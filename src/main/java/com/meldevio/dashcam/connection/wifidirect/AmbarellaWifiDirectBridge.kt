/*
 * Connects the app to a dashcam over Wi-Fi Direct and exposes the link as a reactive bridge.
 * Scanning and connecting both start from the Wi-Fi enabled stream. Connect then waits for P2P to
 * be enabled, gets the cached channel, discovers peers until the named device reports CONNECTED,
 * and opens a command socket to the group owner address. Every status change goes through
 * connectionStatus, and its observeState stream takes or drops the Wi-Fi and wake locks. Once the
 * socket is open, a broadcast listener closes it when the P2P link drops, and the reader thread's
 * end resets the status and clears disposables.
 */
package com.meldevio.dashcam.connection.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager

import com.github.karczews.rxbroadcastreceiver.RxBroadcastReceivers
import com.meldevio.dashcam.DashcamPreferences
import com.meldevio.dashcam.connection.ConnectedDashcamService
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.connection.shared.ReaderThread
import com.meldevio.dashcam.connection.shared.WifiBasedBridge
import com.meldevio.dashcam.utils.IpUtilities
import com.meldevio.dashcam.utils.connectionConnected
import com.meldevio.dashcam.utils.connectionConnecting
import com.meldevio.dashcam.utils.connectionError
import com.meldevio.dashcam.utils.connectionNotScanning
import com.meldevio.dashcam.utils.dashcamModelBySsid
import com.meldevio.plugins.dashcam.Dashcam
import com.meldevio.plugins.dashcam.Enumerations

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import timber.log.Timber

import unnamed.PeerListObservable

/**
 * Relies on the base class for the socket, its command streams and the responses sink; this class
 * only assigns and reads them.
 */
class AmbarellaWifiDirectBridge(context: Context) :
    WifiBasedBridge(context) {

    companion object {
        private const val CONNECTION_TIMEOUT = 40L // seconds of a total timeout for P2P connection
        /**
         * Prefixes traffic logs, is returned by trafficTag() and is handed to the reader thread.
         */
        private const val TRAFFIC_TAG = "WFd"

        // this is always an IP of the dashcam if connected via WiFi direct
        val GROUP_OWNER: InetAddress
            get() = cameraAddress()
    }

    /**
     * Kept as a property because the channel, the broadcast receivers and the peer list stream are
     * all created from it after construction.
     */
    internal val context = context

    private val wifiP2pManager: WifiP2pManager =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Single source of connection state: it starts as not scanning, and scan, connect, disconnect,
     * socket failure and reader end all push here; as a BehaviorSubject it replays the latest
     * state to each new subscriber.
     */
    internal val connectionStatus =
        BehaviorSubject.createDefault<Dashcam.DashcamConnectionStatus>(connectionNotScanning())

    /**
     * Holds the P2P broadcast subscription from listenForP2pDisconnect; it is cleared when the
     * reader thread ends.
     */
    internal val disposables = CompositeDisposable()

    private var preferences: DashcamPreferences = DashcamPreferences.from(context)

    /**
     * Null means the lock is not held; observeState fills these on a connected status, and
     * getAndSet(null) lets only one caller release a given lock.
     */
    private var wifiLock = AtomicReference<WifiManager.WifiLock?>()
    private var wakeLock = AtomicReference<PowerManager.WakeLock?>()

    /**
     * Set only after the socket connects and a local IP is found; disconnect does not reset it, so
     * it keeps the last value.
     */
    private var connectedIpAddress: String = ""

    /**
     * Created lazily by channel() and nulled by release(); disconnect passes it to removeGroup as
     * it stands.
     */
    private var channelReference: WifiP2pManager.Channel? = null

    override fun supportsDiscover() = true
    override fun supportsFileTransfer() = true
    override fun trafficTag() = TRAFFIC_TAG

    override fun send(request: String): Completable {
        return Completable.fromAction {
            // Runs on an IO thread; if no socket has been opened the output stream is null, the
            // write is skipped and the Completable still completes.
            commandOutputStream?.write(request.toByteArray())
        }.doOnSubscribe {
            Timber.d("$TRAFFIC_TAG >>> $request")
        }
            .subscribeOn(Schedulers.io())
    }

    /**
     * The lock handling runs once per subscriber for each status, and the null checks keep a
     * second subscriber from taking another lock while one is held. A connecting status leaves the
     * locks as they are, so they are held from connected until notScanning or connectionError
     * arrives.
     */
    override fun observeState() =
        connectionStatus.doOnNext {
            if (it.status === Enumerations.Status.connected) {
                if (wifiLock.get() == null) {
                    val lock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "MeldeVioConnect"
                    )
                    lock.acquire()
                    wifiLock.set(lock)
                }

                if (wakeLock.get() == null) {
                    this.wakeLock.set(
                        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                            .newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "MyApp::MyWakelockTag"
                            )
                            .also { it.acquire() })
                }
            } else if (it.status === Enumerations.Status.notScanning || it.status === Enumerations.Status.connectionError) {
                // Clearing the reference before release means a repeated notScanning or error
                // status finds null and releases nothing.
                wifiLock.getAndSet(null)?.release()
                wakeLock.getAndSet(null)?.release()
            }
        }

    override fun scan(
        priority: ScanPriority,
        identifier: String?,
    ): Observable<List<Dashcam.DashcamDevice>> {
        // switchMap cancels the running discovery whenever Wi-Fi turns off and starts a fresh one
        // when it turns back on.
        return observeWifiEnabledStatus().switchMap { isEnabled ->
            if (!isEnabled) {
                connectionStatus.onNext(connectionError(Dashcam.DashcamError.wifiNotEnabled))

                // Empty ends only this inner stream; the outer stream keeps listening for Wi-Fi to
                // come back.
                Observable.empty()
            } else {
                scanInternal().map { it.map { mapP2pDevice(it) } }
            }
        }
    }

    /**
     * Returns the cached channel if there is one; otherwise it initializes a channel on the main
     * looper and caches it until release().
     */
    internal fun channel(): Single<WifiP2pManager.Channel> {
        return Single.create { emitter ->
            if (channelReference != null) {
                emitter.onSuccess(channelReference!!)
            } else {
                channelReference = wifiP2pManager.initialize(
                    context,
                    Looper.getMainLooper()
                ) { Timber.d("Channel connection lost!") }
                emitter.onSuccess(channelReference!!)
            }
        }
    }

    /**
     * Starts peer discovery and moves on to the peer list stream only once the system accepts the
     * discovery request.
     */
    internal fun scanInternal(): Observable<List<WifiP2pDevice>> {
        return channel()
            .flatMapCompletable { channel ->
                Completable.create { emitter ->
                    wifiP2pManager.discoverPeers(
                        channel,
                        object : WifiP2pManager.ActionListener {
                            override fun onSuccess() {
                                emitter.onComplete()
                            }

                            override fun onFailure(reason: Int) {
                                // Every failure reason maps to tryAgain, so the retry handler
                                // below treats all reasons alike.
                                emitter.onError(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.tryAgain))
                            }
                        }
                    )
                }
            }
            .retryWhen { errors ->
                val counter = AtomicLong()
                // The counter is read after getAndIncrement, so the three retries wait 1, 2 and 3
                // seconds. On the fourth failure getAndIncrement returns 3, takeWhile ends the
                // handler, and no further retry is made.
                errors
                    .takeWhile { counter.getAndIncrement() != 3L }
                    .flatMap {
                        Timber.w("While initiating scan. Delay try retry by %s second(s)", counter.get())
                        Flowable.timer(counter.get(), TimeUnit.SECONDS)
                    }
            }
            .andThen(PeerListObservable(context))
    }

    override fun connect(
        device: Dashcam.DashcamDevice,
        parameters: Bundle?,
    ): Completable {
        Timber.d("Requested a connection, parameters: $parameters, current status: ${connectionStatus.value?.status}")

        // takeUntil passes the Wi-Fi stream up to and including the first true and then completes
        // it, so turning Wi-Fi off later does not cancel a connection already under way. While the
        // value is false, the status shows the error and never() holds the chain open until a true
        // arrives and switchMapCompletable replaces it.
        return observeWifiEnabledStatus()
            .doOnSubscribe { connectionStatus.onNext(connectionConnecting(device)) }
            .takeUntil(Predicate<Boolean> { it })
            .switchMapCompletable { isEnabled ->
                if (!isEnabled) {
                    connectionStatus.onNext(connectionError(Dashcam.DashcamError.wifiNotEnabled))
                    Completable.never()
                }
                else {
                    // Waits for the first enabled P2P state; take(1) also disposes that stream,
                    // which unregisters its state receiver.
                    observeWifiP2pEnabledStatus()
                        .filter { it }
                        .take(1)
                        .flatMapCompletable {
                            channel().flatMapCompletable { channel ->
                                connectInternal(device, channel, parameters)
                            }
                        }
                }
            }
    }

    internal fun connectInternal(device: Dashcam.DashcamDevice, channel: WifiP2pManager.Channel, parameters: Bundle?): Completable {
        // When given, the name parameter overrides the device address as the peer name to match,
        // and names are compared ignoring case.
        var requestedName = parameters?.getString("name") ?: device.address

        Timber.d("Looking to connect: $requestedName")
        // The timeout sits after the name filter, so it fails the chain and marks discovery as
        // failed when 40 seconds pass without a matching device, counted from subscription and
        // then between matches. The chain proceeds only on a list where the device reports
        // CONNECTED.
        return scanInternal()
            .flatMap { list -> Observable.fromIterable(list) }
            .filter { it.deviceName.equals(requestedName, true) }
            .timeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .doOnError { connectionStatus.onNext(connectionError(Dashcam.DashcamError.connectionFailedWfdDiscoveryFailed)) }
            .doOnNext { Timber.d("Found $requestedName at ${it.deviceAddress} with status: ${mapP2pDeviceStatus(it.status)}") }
            .flatMap {
                // if the device is invited, it's a sign that maybe it's already connected
                // we need to wait for broadcast event from Android, determining whether
                // it's connected or not
                if (it.status == WifiP2pDevice.INVITED) {
                    Timber.d("Device is invited, but may be already connected.")
                    Observable.just(it)
                } else if (it.status == WifiP2pDevice.AVAILABLE) {
                    // never() keeps this inner stream open without emitting, so the list that
                    // triggered the connect never reaches the CONNECTED filter; a later list must
                    // show the new state.
                    val requestedAddress = it.deviceAddress
                    // submit connect to WifiP2p manager
                    startP2pConnection(requestedAddress, channel)
                        .andThen(Observable.never<WifiP2pDevice>())
                } else if (it.status == WifiP2pDevice.FAILED) {
                    // A FAILED peer ends the whole connect with an error instead of waiting for
                    // another list.
                    val error = Dashcam.DashcamError.connectionFailedWfdDiscoveryFailed
                    connectionStatus.onNext(connectionError(error))
                    Observable.error(ConnectedDashcamService.DashcamErrorException(error))
                } else {
                    // Other states, such as CONNECTED or UNAVAILABLE, go on to the filter below,
                    // which keeps only CONNECTED.
                    Observable.just(it)
                }
            }

            // not interested in anything other than connected device
            .filter { it.status == WifiP2pDevice.CONNECTED }
            .take(1)
            .observeOn(Schedulers.newThread())
            .flatMap { p2pDevice ->
                // having a new reference to the device received from the event
                Timber.d("About to connect the socket. Are we group owner: ${p2pDevice.isGroupOwner()}")
                // take(1) disposes the scan once a connected device is seen, and this blocking
                // socket step runs on its own new thread. The connected status is published only
                // after the socket and reader have started, with the address shown as the MAC plus
                // the group owner IP.
                connectSocket(GROUP_OWNER)
                    .andThen(Observable.just(p2pDevice))
            }
            .doOnNext { connectionStatus.onNext(connectionConnected(mapP2pDevice(it, GROUP_OWNER.hostAddress))) }
            .ignoreElements()
    }

    /**
     * Wraps wifiP2pManager.connect; the Completable completes when the request is accepted, not
     * when the link is up.
     */
    private fun startP2pConnection(address: String, channel: WifiP2pManager.Channel): Completable {
        return Completable.create { emitter ->
            Timber.d("Submitting connect on the channel, config: $address")

            val config = WifiP2pConfig()
            config.deviceAddress = address
            config.groupOwnerIntent = 0 // always prefer NOT being the group owner (preference: 0 - 15, highest being most-likely to become group owner)

            wifiP2pManager.connect(
                channel,
                config,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Timber.d("wifiP2pManager.connect submitted successfully.")
                        emitter.onComplete()
                    }

                    override fun onFailure(reason: Int) {
                        Timber.e("Can not start connection: $reason")

                        // BUSY and other failures raise different exceptions, but retryWhen below
                        // retries both in the same way.
                        if (reason == WifiP2pManager.BUSY) {
                            emitter.onError(IllegalStateException("busy"))
                        } else {
                            emitter.onError(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.commandError))
                        }
                    }
                })

        }
            .retryWhen {
                // Same schedule as scanInternal: retries after 1, 2 and 3 seconds, then the
                // handler ends on the fourth failure and retrying stops.
                val counter = AtomicLong()
                it
                    .takeWhile { counter.getAndIncrement() != 3L }
                    .flatMap {
                        Timber.w("While calling wifiP2pManager.connect. Delay retry by ${counter.get()} second(s)")
                        Flowable.timer(counter.get(), TimeUnit.SECONDS)
                    }
            }
    }

    /**
     * Always completes, even when removeGroup fails, and then resets the status to not scanning,
     * which releases the locks for any observeState subscriber.
     */
    override fun disconnect(
        device: Dashcam.DashcamDevice,
        parameters: Bundle?,
    ): Completable {
        return Completable.create { emitter ->
            if (parameters != null && parameters.getBoolean(ConnectedDashcamService.PARAM_SHOULD_FORGET)) {
                preferences.removeLastDevice(Enumerations.Transport.wifiDirect)
            }

            socket?.let {
                // Closing the socket also closes its input stream, which the reader thread reads.
                it.close()
                socket = null
            }

            wifiP2pManager.removeGroup(channelReference, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Timber.d("removeGroup done successfully!")
                    emitter.onComplete()
                }

                override fun onFailure(reason: Int) {
                    Timber.e("removeGroup done with error: $reason")
                    // still going to complete (meaning won't respond to the caller with an error)
                    emitter.onComplete()
                }
            })
        }
            .doOnComplete {
                connectionStatus.onNext(connectionNotScanning())
            }
    }

    override fun getConnectedIpAddress(): Single<String> {
        // Captures the value at call time, so a later subscriber still gets the address that was
        // set when this was called.
        return Single.just(connectedIpAddress)
    }

    override fun release() {
        // Channel.close exists only from O_MR1, so on older releases the reference is just
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (channelReference != null) {
                Timber.d("WifiP2pManager.Channel::close")
                channelReference?.close()
            }
        }

        // after calling `close`, you release the reference
        channelReference = null
    }

    /**
     * Opens the command socket with retries, then in a second step finds the local IP and starts
     * the disconnect listener and the reader thread; an error in the first step skips the second.
     */
    private fun connectSocket(
        ip: InetAddress,
    ): Completable {
        // Tags this thread's traffic for TrafficStats before any socket is created.
        return Completable.create { emitter ->
            TrafficStats.setThreadStatsTag(1300)

            val port = cameraPort()
            Timber.d("Attempting WiFi direct connection: $ip:$port")
            try {
                socket = Socket()
                // Command port 7878 unless set, with a 500 ms connect timeout per attempt.
                socket!!.connect(InetSocketAddress(ip, port), 500)
                commandInputStream = socket!!.inputStream
                commandOutputStream = socket!!.outputStream

                // connect throws on failure, so this branch is a further check of the socket state
                // after the streams are taken.
                if (socket?.isConnected == false) {
                    emitter.onError(IOException("connection failed"))
                } else {
                    Timber.d("WiFi direct socket is open")
                    emitter.onComplete()
                }
            } catch (e: Throwable) {
                // Each failed attempt, including one hitting the 500 ms connect timeout, is
                // retried about one second later with a new Socket, up to nine retries.
                emitter.onError(e)
            }
        }
            .retryWhen { errors ->
                val max = AtomicInteger(10)

                // The tenth failure fails the connect, and the reader below does not start.
                errors
                    .flatMap { if (max.decrementAndGet() > 0) Flowable.just(it) else Flowable.error(it) }
                    .delay(1, TimeUnit.SECONDS)
            }
            .doOnError {
                Timber.d(it, "Can NOT connect WFd socket")
                // As when the local address is missing: the status is reset so the locks are
                // released and a later connect is not taken for one in progress.
                connectionStatus.onNext(connectionNotScanning())
            }
            .andThen(
                Completable.create { emitter ->
                    Timber.d("Start WiFi direct reader")

                    val localIp = IpUtilities.determineLocalIp(GROUP_OWNER, "255.255.255.0")
                    if (localIp == null) {
                        // Closes the socket opened in the first step, since no reader will start
                        // for it.
                        socket?.close()
                        emitter.onError(IOException("While connecting the WiFi - can not determine the IP address"))
                        connectionStatus.onNext(connectionNotScanning())

                        return@create
                    }

                    // Registered before the reader starts, so from here on a P2P drop closes the
                    // socket under the reader.
                    listenForP2pDisconnect()

                    connectedIpAddress = localIp
                    Timber.d("WFd local IP address: $connectedIpAddress")

                    // commandInputStream was set in the first step. The end listener resets the
                    // status, which releases the locks, and clears disposables, which unregisters
                    // the P2P listener so the next connect adds a fresh one.
                    ReaderThread(commandInputStream!!, responses, TRAFFIC_TAG)
                        .setEndListener {
                            Timber.e("WFd reader thread stopped. ")
                            connectionStatus.onNext(connectionNotScanning())
                            disposables.clear()
                        }
                        .start()

                    emitter.onComplete()
                }
            )
    }

    /**
     * Registers on the main thread and handles each broadcast on a new thread; intents without
     * network info are ignored, and p2pInfo is only logged.
     */
    internal fun listenForP2pDisconnect() {
        RxBroadcastReceivers
            .fromIntentFilter(context, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.newThread())
            .subscribe { intent ->
                Timber.d("P2P connection change: $intent")

                val p2pInfo: WifiP2pInfo? = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                val netInfo: NetworkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO) ?: return@subscribe

                Timber.d("p2pInfo: $p2pInfo")
                Timber.d("netInfo: $netInfo")

                if (!netInfo.isConnected) {
                    Timber.d("NOT CONNECTED - close everything")
                    // Only the socket is closed here; the status reset and listener cleanup happen
                    // in the reader thread's end listener.
                    socket?.close()
                }
            }
            .addTo(disposables)
    }

    /**
     * Emits one boolean per P2P state broadcast for as long as it is subscribed and never
     * completes on its own; the receiver is unregistered on dispose.
     */
    internal fun observeWifiP2pEnabledStatus(): Observable<Boolean> {
        return Observable.create { emitter ->
            Timber.d("Observing P2P Status...")

            val filter = IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A missing extra defaults to disabled, so it is reported as false.
                    val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED)
                    Timber.d("${intent.action}: ${mapP2pState(state)}")
                    emitter.onNext(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                }
            }

            context.registerReceiver(receiver, filter)

            emitter.setCancellable { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * The model is looked up from the device name. When an ip is passed, as after connecting, the
     * address reads as the MAC, then " / ", then the IP; scan results pass no ip and show the MAC
     * only.
     */
    private fun mapP2pDevice(p2pDevice: WifiP2pDevice, ip: String? = null) =
        Dashcam.DashcamDevice.newBuilder()
            .apply {
                this.model = dashcamModelBySsid(p2pDevice.deviceName)
                this.name = p2pDevice.deviceName
                if (ip != null)
                    this.address = p2pDevice.deviceAddress + " / " + ip
                else
                    this.address = p2pDevice.deviceAddress
                this.transport = Enumerations.Transport.wifiDirect
            }
            .build()


}
