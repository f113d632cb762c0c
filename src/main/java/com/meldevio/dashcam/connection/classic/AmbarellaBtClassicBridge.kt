/*
 * Connects the app to a dashcam over Bluetooth Classic RFCOMM, with a command socket for text
 * requests and a separate data socket for file downloads and uploads. connect() turns the address
 * into a BluetoothDevice, and when bonding is asked for it also bonds through the BLE manager and
 * may connect the headset profile. It then opens the command socket and starts a reader thread
 * that feeds replies into responses. The connectionStatus subject reports each stage, and an
 * adapter-state subscription set up at construction calls connect() for every device the headset
 * proxy listener hands back. File transfer expects openBtFileTransferSocket before download or
 * upload and closeBtFileTransferSocket afterwards, all run on one thread, and release() tears
 * everything down.
 */
package com.meldevio.dashcam.connection.classic

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.IBluetoothHeadset
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import com.cyritro.sweetblue.BleDeviceState
import com.cyritro.sweetblue.BondListener
import com.cyritro.sweetblue.rx.RxBleDevice
import com.cyritro.sweetblue.rx.exception.BondException
import com.meldevio.dashcam.DashcamPreferences
import com.meldevio.dashcam.connection.AbstractConnectedDashcamService
import com.meldevio.dashcam.connection.AmbarellaBridge
import com.meldevio.dashcam.connection.BluetoothFileTransfer
import com.meldevio.dashcam.connection.ConnectedDashcamService
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.connection.shared.ReaderThread
import com.meldevio.dashcam.extensions.nextbaseRxBleManager
import com.meldevio.dashcam.utils.connectionConnected
import com.meldevio.dashcam.utils.connectionConnecting
import com.meldevio.dashcam.utils.connectionError
import com.meldevio.dashcam.utils.connectionNotScanning
import com.meldevio.dashcam.utils.toDashcamModel
import com.meldevio.plugins.dashcam.Dashcam
import com.meldevio.plugins.dashcam.Enumerations
import com.polidea.rxandroidble2.RxBleClient

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.LinkedHashMap
import java.util.Objects
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Fields below are shared between Rx worker threads, the reader thread, the data executor and the
 * headset callback.
 */
class AmbarellaBtClassicBridge(internal val context: Context) : AbstractConnectedDashcamService(context), BluetoothFileTransfer {

    /**
     * Set only after the command socket connects; openBtFileTransferSocket needs it non-null to
     * create the data socket.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    /**
     * Written by every connect attempt; send, the reader thread's end listener, disconnect and
     * release all act on whichever socket it currently holds.
     */
    private var commandSocket: BluetoothSocket? = null
    /**
     * Created, used and closed only by tasks on dataScheduler, apart from release().
     */
    private var dataSocket: BluetoothSocket? = null

    /**
     * A single thread runs open, download, upload and close in order, so they never overlap on
     * dataSocket. release() shuts its thread down.
     */
    private val dataExecutor = Executors.newSingleThreadExecutor()
    /**
     * Used through subscribeOn by the four transfer methods, which therefore queue one behind
     * another.
     */
    private val dataScheduler = Schedulers.from(dataExecutor)

    companion object {
        // Prefix for traffic log lines, handed to ReaderThread and returned by trafficTag().
        private const val TRAFFIC_TAG = "BTc"

        // Service UUIDs for the command and data RFCOMM channels; isBqb chooses between this pair
        // and the pair below.
        private val COMMAND_UUID = UUID.fromString("00001102-0000-1000-8000-00805F9B34FB")
        private val DATA_UUID = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB")
        private val COMMAND_UUID_BQB = UUID.fromString("4E424443-0000-1000-8000-00805F9B34FB")
        private val DATA_UUID_BQB = UUID.fromString("4E424444-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Reads the command socket's input stream; its end listener resets the status and closes the
     * socket.
     */
    private var readerThread: ReaderThread? = null

    private val rxBleClient: RxBleClient = RxBleClient.create(context)

    /**
     * A BehaviorSubject, so an observer of observeState() gets the latest status at once;
     * connect() also reads its current value to refuse overlapping attempts.
     */
    private val connectionStatus: BehaviorSubject<Dashcam.DashcamConnectionStatus>
    /**
     * Cleared after a failed connect and in release().
     */
    private var connectionDisposable = CompositeDisposable()
    /**
     * Holds the adapter-state subscription and the connects started by the headset listener, so
     * clearing it stops both.
     */
    var disposables = CompositeDisposable()

    override fun observeState(): Observable<Dashcam.DashcamConnectionStatus> {
        return connectionStatus
    }

    /**
     * Non-null only while the adapter is READY; its bluetoothProfile is needed to close the proxy
     * again.
     */
    private var headsetListener: HfpHeadsetListener? = null

    init {
        // Starting at not-scanning keeps connect()'s value!! non-null from the first call.
        connectionStatus = BehaviorSubject.createDefault<Dashcam.DashcamConnectionStatus>(connectionNotScanning())
        // Mapping to a Boolean and dropping repeats means the proxy is opened once per switch to
        // READY and closed once per switch away; going from not-enabled to location-disabled gives
        // false then false, so only one close runs.
        rxBleClient.observeStateChanges()
            .map { it == RxBleClient.State.READY }
            .distinctUntilChanged()
            .subscribe({ enabled ->
                val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
                if (enabled) {

                    // setup HFP proxy.
                    headsetListener = HfpHeadsetListener { device ->
                        Timber.d("detected device: $device")

                        val dashcamDevice = mapBluetoothDevice(device)

                        // connect() returns at once while the status is connecting or connected,
                        // so repeated headset reports during a session start no second connection.
                        connect(dashcamDevice).subscribe().addTo(disposables)
                    }.also {
                        // The proxy arrives later through the listener's callback; a null adapter
                        // leaves the listener set but with no proxy.
                        bluetoothAdapter?.getProfileProxy(context, it, BluetoothProfile.HEADSET)
                    }
                } else {
                    // bluetoothProfile is null if the proxy never connected, in which case there
                    // is nothing to close.
                    headsetListener?.bluetoothProfile?.let {
                        bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it)
                    }
                    headsetListener = null
                }
            })
            .addTo(disposables)
    }

    /**
     * Clearing disposables also ends the adapter state subscription, so the HFP proxy is not
     * registered again after release; a proxy still held is closed and its listener dropped.
     */
    override fun release() {
        // Closing the sockets unblocks any read on them, so the reader thread and a running
        // transfer end with an IOException.
        commandSocket?.close()
        commandSocket = null
        dataSocket?.close()
        dataSocket = null

        readerThread?.interrupt()
        readerThread = null

        headsetListener?.bluetoothProfile?.let {
            BluetoothAdapter.getDefaultAdapter()?.closeProfileProxy(BluetoothProfile.HEADSET, it)
        }
        headsetListener = null

        disposables.clear()
        connectionDisposable.clear()
        // shutdown lets tasks already queued finish but accepts no new ones, so transfer calls
        // made after release cannot be scheduled.
        dataExecutor.shutdown()
    }

    override fun supportsDiscover(): Boolean = true
    override fun supportsFileTransfer(): Boolean = true

    /**
     * Runs a Bluetooth Classic discovery; completes when the discovery finishes.
     */
    override fun scan(priority: ScanPriority, identifier: String?): Observable<List<Dashcam.DashcamDevice>> =
        scanForDevices()

    /**
     * Emits the whole current list of matching devices on each find rather than single devices.
     */
    private fun scanForDevices(): Observable<List<Dashcam.DashcamDevice>> {
        // Insertion-ordered: putting a device that is already there refreshes its time but keeps
        // its first-seen position in the emitted list.
        val discoveredDevices = LinkedHashMap<Dashcam.DashcamDevice, Date>()

        return Observable.create { emitter: ObservableEmitter<Dashcam.DashcamDevice> ->
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()!!

            Timber.d("Preparing the scan")
            // prepare the callback for discovered devices
            val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action: String? = intent.getAction()
                    Timber.d("My Received: $action")
                    if (action != null) {
                        when (action) {
                            BluetoothDevice.ACTION_FOUND -> {
                                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                                // Only classic or dual-mode devices with a name are checked, since
                                // an unnamed device cannot be matched against the name filter.
                                if (device != null
                                        && (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)
                                        && device.getName() != null) {

                                    val name: String = device.getName()

                                    if (AmbarellaBridge.DEVICE_NAME_FILTER.matches(name)) {
                                        emitter.onNext(mapBluetoothDevice(device))
                                    }
                                }
                            }
                            // Completing also disposes the emitter, which runs the cancellable
                            // below, so the receiver is unregistered both on finish and on
                            // unsubscribe.
                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                                Timber.d("Discovery finished.")
                                emitter.onComplete()
                            }
                        }
                    }
                }
            }

            // register the callback receiver
            val filter = IntentFilter()
            // DISCOVERY_STARTED only reaches the log line in onReceive.
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            // Registered before startDiscovery so that no early ACTION_FOUND is lost.
            context.registerReceiver(mReceiver, filter)

            // start discover for pairing devices
            bluetoothAdapter.startDiscovery()
            Timber.d("About to start the BT classic discovery.")

            // and cancel when unsubscribed
            emitter.setCancellable {
                Timber.d("Unsubscribed from the scan.")
                bluetoothAdapter.cancelDiscovery()

                // unregister the callback receiver
                context.unregisterReceiver(mReceiver)
            }
        }.doOnNext {
            // Stamps each find, including repeat finds of a device already listed.
            discoveredDevices[it] = Date()
        }.doOnNext {
            // also remove discovered devices, that have not updated for 2 seconds
            val timeNow = Date()
            // Iterates over a copy of the keys so that removing entries does not break the
            // iteration.
            for (device in discoveredDevices.keys.toList()) {
                val lastDiscovery = discoveredDevices[device]!!
                // Pruning happens only when some device is found. For example, with A seen at 0 ms
                // and B at 2500 ms, A is 2500 ms old when B arrives and is dropped, so the list is
                // [B].
                if ((timeNow.time - lastDiscovery.time) > 2000) {
                    discoveredDevices.remove(device)
                }
            }
        }.map {
            // and only return the list of discovered devices (not the one-by-one discovered info).
            discoveredDevices.keys.toList()
        }
    }

    /**
     * The 10 second timeout disposes the emitter while connect() may still be blocking. The
     * isDisposed checks keep the late error from being reported after the downstream has gone,
     * and close a socket whose connect succeeds only after that.
     */
    private fun setupBluetoothConnectionCompletable(remoteDevice: BluetoothDevice, bqb: Boolean): Completable =
        Completable.create { emitter: CompletableEmitter ->

            // when subscribed...
            Timber.d("Connect to UUID: " + if (bqb) COMMAND_UUID_BQB else COMMAND_UUID)

            // Keeps this attempt's socket in a local so the catch closes the right one.
            var socket: BluetoothSocket? = null
            try {
                // get and connect the command socket
                commandSocket = remoteDevice.createRfcommSocketToServiceRecord(if (bqb) COMMAND_UUID_BQB else COMMAND_UUID)
                        ?: throw Exception("No Socket")
                socket = commandSocket
                Timber.d("command socket & data socket created.")
                // Blocks until RFCOMM connects or fails; subscribeOn(newThread) keeps this off the
                // caller's thread.
                commandSocket!!.connect()
                if (emitter.isDisposed) throw Exception("Connected after the timeout")
                // Recorded only on success, for the data socket created later.
                bluetoothDevice = remoteDevice

                emitter.onComplete()
            } catch (t: Throwable) {
                // This attempt's socket: a later connect may have replaced the field by now.
                try { socket?.close() } catch (e: Throwable) {}
                if (!emitter.isDisposed) {
                    emitter.onError(t)
                }
            }
        }.timeout(10, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())

    override fun connect(device: Dashcam.DashcamDevice, parameters: Bundle?): Completable {
        // Bonding is opt-in through the "withBonding" key, and both a missing bundle and a missing
        // key give false.
        val bond = parameters?.getBoolean("withBonding", false) ?: false
        Timber.d("Requested to connect: " + device.address + ", bond: " + bond)

        // This compares by the declaration order of Enumerations.Status, so every status declared
        // at or after connecting makes the call a no-op that completes.
        if (connectionStatus.value!!.status >= Enumerations.Status.connecting) {
            Timber.v("Will not reconnect, already in progress or connected")
            return Completable.complete()
        }

        // set state to connecting
        connectionStatus.onNext(connectionConnecting(device))

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // first step (not bonding) is to map the given address into valid BluetoothDevice object.
        var deviceObservable: Observable<BluetoothDevice> =
                Observable.just(bluetoothManager.getAdapter().getRemoteDevice(device.address))

        // if requested, also make sure the device is bonded
        if (bond) {
            val rxBleManager = nextbaseRxBleManager(context.applicationContext)

            // clear all previous states in RxBleManager
            rxBleManager.clearSharedPreferences(device.address)

            // Per the code's comment, newDevice yields a null-object device (isNull) rather than
            // null when it cannot be made, and the branch below tells apart the two location
            // causes.
            deviceObservable = Observable.just(rxBleManager.newDevice(device.address))
                    // if BLE device is null, it can be caused by missing location service
                    .flatMap {
                        if (it.isNull()) {
                            when {
                                !rxBleManager.isLocationEnabledForScanning_byOsServices() -> {
                                    // location services are disabled
                                    Observable.error(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.locationServicesDisabled))
                                }
                                !rxBleManager.isLocationEnabledForScanning() -> {
                                    // location permission is missing
                                    Observable.error(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.locationPermissionMissing))
                                }
                                else -> {
                                    // re-enumerate the BLE device once more after permissions OK
                                    Observable.just(rxBleManager.newDevice(device.address))
                                }
                            }
                        } else {
                            // just return non-null BLE device
                            Observable.just(it)
                        }
                    }
                    // try to bond and on success pass the BLE device on
                    .flatMapSingle { rxBleDevice ->
                        if (!bond) {
                            Single.just(rxBleDevice)
                        } else {
                            // bond() yields an event, which is mapped back to the device so the
                            // chain keeps carrying it.
                            rxBleDevice.bond()
                                    .map { event ->
                                        // if bonding passes, map it back to RxBleDevice
                                        Timber.i("bondEvent: $event")
                                        rxBleDevice
                                    }
                                        .onErrorResumeNext { error: Throwable ->
                                            // if bonding fails with ALREADY_BONDING_OR_BONDED, we will ignore that and return the RxBleDevice.
                                            if (error is BondException
                                                && error.event.status() == BondListener.Status.ALREADY_BONDING_OR_BONDED) {
                                                Single.just(rxBleDevice)
                                            } else {
                                                Single.error<RxBleDevice>(error)
                                            }
                                        }
                                        .retry(3)
                        }
                }.flatMapSingle { rxBleDevice ->
                    val version = device.version
                    // A known major below 10 gets the headset profile connected first, while a
                    // missing version or major is treated the same way. For example, 9.2 calls
                    // buildHfp and 12.0 skips it.
                    val isPhoneConnectDashcam = if (device.hasVersion() && version.hasMajor()) (version.major < 10) else true

                    if (isPhoneConnectDashcam) {
                        buildHfp(rxBleDevice.getNative()).map {
                            rxBleDevice
                        }
                    } else {
                        Single.just(rxBleDevice)
                    }
                }.map {
                    // and then return the BluetoothDevice from inside the RxBleDevice
                    it.getNative()
                }
        }

        return deviceObservable
                .flatMapSingle { bluetoothDevice ->
                    Timber.d("Connecting to device: " + device.version.major + "." + device.version.minor + device.version.extra)

                    // The firmware version decides which UUID pair is dialled.
                    setupBluetoothConnectionCompletable(bluetoothDevice, this.isBqb(device))
                            // forward the Device object
                            .andThen(Single.just(bluetoothDevice))
                }
                .ignoreElements()
                .doOnComplete {
                    // Runs only after a successful command socket connect, so commandSocket is
                    // non-null in startReaderThread.
                    startReaderThread()
                    // remember the device (on success)
                    val connectedDevice = Dashcam.DashcamDevice.newBuilder(device)
                            .setTransport(Enumerations.Transport.btClassic)
                            .build()
                    connectionStatus.onNext(connectionConnected(connectedDevice))
                }.onErrorComplete {
                    // A BondException leaves not-scanning, and so does any error on a bonding
                    // request; other errors without bonding become connectionError. For example, a
                    // timeout without bonding reports connectionFailedUnconnectable.
                    var status = connectionNotScanning()
                    when (it as? BondException) {
                        null -> {
                            Timber.w(it, "Connection failed - resetting BTc status to notScanning.")

                            // force connection state to connectionError
                            if (!bond) {
                                status = connectionError(Dashcam.DashcamError.connectionFailedUnconnectable)
                            }
                        }
                        else -> {
                            Timber.d(it, "Bonding: " + device.address + " failed: " + (it as BondException).event)
                        }
                    }
                    connectionDisposable.clear()
                    connectionStatus.onNext(status)
                    true
                }
    }

    // Start a new reading thread on the command socket
    private fun startReaderThread() {
        // Replies are pushed into responses under the traffic tag.
        readerThread = ReaderThread(commandSocket!!.inputStream, responses, TRAFFIC_TAG)
        // Each close below is guarded on its own so one failure does not skip the rest.
        readerThread?.setEndListener {
            connectionStatus.onNext(connectionNotScanning())

            // cleanup the command socket
            try { commandSocket?.inputStream?.close() } catch (t: Throwable) {}
            try { commandSocket?.outputStream?.close() } catch (t: Throwable) {}
            try { commandSocket?.close() } catch (t: Throwable) {}
        }
        readerThread?.start()
    }

    /**
     * The base disconnect runs first, then the command socket is closed and the status reset, in
     * that order.
     */
    override fun disconnect(device: Dashcam.DashcamDevice, parameters: Bundle?): Completable =
        super.disconnect(device, parameters)
                .doOnSubscribe { Timber.d("disconnect(${device.address})") }
                .andThen(Completable.fromAction { commandSocket?.close() })
                .doOnComplete {
                    connectionStatus.onNext(connectionNotScanning())
                }

    /**
     * A Bluetooth link has no IP address, so this is always the empty string.
     */
    override fun getConnectedIpAddress(): Single<String> = Single.just("")

    /**
     * Writes the request's UTF-8 bytes as they are, adding no terminator. A missing socket is only
     * logged, and the Completable still completes.
     */
    override fun send(request: String): Completable =
        Completable.fromAction {
                // A local copy, so that the field being nulled elsewhere between the check and the
                // write does not matter.
                val socket = commandSocket
                if (socket != null) {
                    socket.outputStream.write(request.toByteArray())
                } else {
                    Timber.e(">>> $request : socket null!")
                }
            }
                .doOnSubscribe { Timber.d("$TRAFFIC_TAG >>> $request") }

    /**
     * Binds to the system headset service, asks it to connect the device, unbinds, and succeeds
     * with the device whatever connect returned; that result is only logged.
     */
    private fun buildHfp(bluetoothDevice: BluetoothDevice): Single<BluetoothDevice> {
        return Single.create { emitter ->
            var ibth: IBluetoothHeadset? = null
            val hfpHeadsetConnection = object : ServiceConnection {
                override fun onServiceDisconnected(className: ComponentName) {
                    Timber.d("onServiceDisconnected")
                    ibth = null
                }

                override fun onServiceConnected(className: ComponentName, service: IBinder) {
                    ibth = IBluetoothHeadset.Stub.asInterface(service)
                    val ibthResult = ibth?.connect(bluetoothDevice, context.attributionSource)
                    Timber.d("ibthResult: $ibthResult")
                    // Unbinds before signalling success so the binding does not outlive this one
                    // request.
                    context.unbindService(this)
                    emitter.onSuccess(bluetoothDevice)
                }
            }

            val intent = Intent(IBluetoothHeadset::class.java.name)
            // From Android M on the service component is named explicitly; older releases only
            // restrict the intent to the Bluetooth package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.component = ComponentName.createRelative("com.android.bluetooth", ".hfp.HeadsetService")
            } else {
                intent.setPackage("com.android.bluetooth")
            }

            // A failed bind is the only error this Single reports.
            if (!context.bindService(intent, hfpHeadsetConnection, Context.BIND_AUTO_CREATE)) {
                emitter.onError(java.io.IOException("Can not bind to IBluetoothHeadset!"))
            }
        }
    }

    /**
     * A device with no name is listed as "<< UNKNOWN >>" rather than failing.
     */
    internal fun mapBluetoothDevice(bt: BluetoothDevice): Dashcam.DashcamDevice =
        Dashcam.DashcamDevice.newBuilder()
                .setModel(bt.toDashcamModel())
                .setName(Objects.toString(bt.name, "<< UNKNOWN >>"))
                .setAddress(bt.address)
                .setTransport(Enumerations.Transport.btClassic)
                .build()


    /**
     * True when the BLE manager's state mask has the BONDED bit set; otherwise the answer is
     * whether preferences mark the address for unpairing.
     */
    fun isBluetoothDeviceConnectable(address: String): Boolean {
        val rxBleManager = nextbaseRxBleManager(context.applicationContext)
        rxBleManager.getDevice(address).apply {
            if ((stateMask and BleDeviceState.BONDED.bit()) == BleDeviceState.BONDED.bit()) {
                return true
            } else {
                val prefs = DashcamPreferences.from(context)
                return prefs.isDeviceMarkedForUnpair(address)
            }
        }
    }

    /**
     * Reads the system bond state, giving false when the adapter is missing or switched off.
     */
    fun isPaired(device: Dashcam.DashcamDevice): Single<Boolean> =
            Single.fromCallable {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

                if (bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled) {
                    val bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(device.address)

                    bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED

                } else {
                    Timber.d("Can not unpair from system because BT is disabled.")
                    false
                }

            }

    /**
     * Calls BluetoothDevice.removeBond by reflection and returns its Boolean result.
     */
    fun unpairFromSystemSettings(device: Dashcam.DashcamDevice): Single<Boolean> =
            Single.fromCallable {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

                if (bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled) {
                    val bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(device.address)
                    // This lookup sits outside the try, so a missing method fails the Single
                    // through fromCallable instead of returning false.
                    val removeBond = bluetoothDevice.javaClass.getDeclaredMethod("removeBond")

                    try {
                        // and remove bond with the given device
                        Timber.d("About to remove bond with remoteDevice")
                        val result = removeBond.invoke(bluetoothDevice) as Boolean
                        Timber.d("Un-bonding result: $result")
                        result
                    } catch (t: Throwable) {
                        Timber.d(t, "Can not remove bond.")
                        // A failing invoke is reported as false, not as an error.
                        false
                    }
                } else {
                    Timber.d("Can not unpair from system because BT is disabled.")
                    false
                }

            }

    /**
     * Reuses a data socket that is still connected and replaces one that has dropped.
     */
    override fun openBtFileTransferSocket(device: Dashcam.DashcamDevice): Single<Boolean> = Single.create<Boolean> {
        // close and drop a socket that is no longer connected
        if (dataSocket != null && !dataSocket!!.isConnected) {
            Timber.d("Socket is not connected.")
            try { dataSocket?.close() } catch (t: Throwable) {}
            dataSocket = null
        }

        // still null ? -> connect
        if (dataSocket == null && bluetoothDevice != null) {
            Timber.d("Creating data socket connection..")
            dataSocket = bluetoothDevice!!.createRfcommSocketToServiceRecord(if (isBqb(device)) DATA_UUID_BQB else DATA_UUID)
            // Blocks the data thread until connected; a thrown IOException reaches the subscriber
            // as onError through Single.create.
            dataSocket!!.connect()
            Timber.d("Data Socket created.")
        }

        // Still null here means no device was connected, so the open fails with
        // connectionFailedUnconnectable.
        if (dataSocket == null) {
            it.onError(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.connectionFailedUnconnectable))
        } else {
            it.onSuccess(true)
        }
    }.subscribeOn(dataScheduler)

    /**
     * Copies the data socket's input stream into the target file until end of stream and emits the
     * byte count.
     */
    override fun download(device: Dashcam.DashcamDevice, target: String): Single<Long> = Single.create<Long> {

        if (dataSocket != null && dataSocket!!.inputStream != null) {
            val inStream = dataSocket!!.inputStream
            val fileStream = FileOutputStream(target)
            val buffer = ByteArray(1_048_576)
            val cancelled = AtomicBoolean(false)
            var bytesRead = 0L
            var read = 0

            // Cancelling closes the input stream so a blocked read throws; the catch then sees the
            // flag and treats the stop as success.
            it.setCancellable {
                Timber.d("Received a request to cancel BT download..")
                cancelled.set(true)
                fileStream.flush()
                inStream.close()
            }

            Timber.d("BT file download starting.")
            try {
                // Ends when read returns -1, and zero-length reads write nothing. Reads of 1048576
                // and 500000 bytes followed by -1 give 1548576.
                while (read != -1) {
                    read = inStream.read(buffer)
                    Timber.d("$TRAFFIC_TAG transfer: $read bytes...")

                    if (read > 0) {
                        fileStream.write(buffer, 0, read)
                        bytesRead += read
                    }
                }

                Timber.d("BT file download completed ($bytesRead).")
                it.onSuccess(bytesRead)
            } catch (t: Throwable) {
                if (cancelled.get()) {
                    Timber.d("BT file download cancelled ($bytesRead).")
                    it.onSuccess(bytesRead)
                } else {
                    it.onError(t)
                }
            } finally {
                // The file is closed on every path, including cancellation.
                fileStream.close()
            }
        } else {
            it.onError(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.connectionLost))
        }
    }.subscribeOn(dataScheduler)

    /**
     * Reads the whole source file into memory and sends it in a single write, then emits the
     * file's length.
     */
    override fun upload(device: Dashcam.DashcamDevice, source: String): Single<Long> = Single.create<Long> {

        if (dataSocket != null && dataSocket!!.outputStream != null) {
            val outStream = dataSocket!!.outputStream
            val cancelled = AtomicBoolean(false)

            it.setCancellable {
                Timber.d("Received a request to cancel BT upload..")
                cancelled.set(true)
                outStream.close()
            }

            Timber.d("BT file upload starting.")

            val file = File(source)
            try {
                FileInputStream(file).use { stream ->
                    outStream.write(stream.readBytes())
                    outStream.flush()
                }
            } catch (t: Throwable) {
                // A cancelled upload has no subscriber left to tell of the write that the close
                // broke off. Any other error fails the Single.
                if (!cancelled.get()) it.onError(t)
                return@create
            }

            Timber.d("BT file upload completed.")
            it.onSuccess(file.length())
        } else {
            it.onError(ConnectedDashcamService.DashcamErrorException(Dashcam.DashcamError.connectionLost))
        }
    }.subscribeOn(dataScheduler)

    /**
     * Succeeds with true if a socket was closed and false if there was none.
     */
    override fun closeBtFileTransferSocket(device: Dashcam.DashcamDevice): Single<Boolean> = Single.create<Boolean> {
        Timber.d("Closing BT data transfer socket.")
        if (dataSocket != null) {
            dataSocket?.close()
            dataSocket = null
            it.onSuccess(true)
        } else {
            it.onSuccess(false)
        }
    }.subscribeOn(dataScheduler)

    /**
     * Versions from 17.5 on select the BQB UUIDs, so 17.5, 18.0 and 20.7 do while 17.4 and 16.9
     * do not.
     */
    private fun isBqb(device: Dashcam.DashcamDevice): Boolean =
        device.version.major > 17 || (device.version.major == 17 && device.version.minor >= 5)

    override fun trafficTag(): String = TRAFFIC_TAG
}
