/*
 * Runs an Android service that holds the Bluetooth Classic link to a dashcam, hands every
 * transport operation to an AmbarellaBridge, and reconnects when the link drops. onCreate wires
 * things up: it builds the bridge, merges each connection-status update into
 * currentConnectionStatus, registers the broadcast receivers and takes a wake lock. onStartCommand
 * then acts on the action of each start intent. Connects go through connect, then handleConnect,
 * then bridge.connect, and listenForDisconnect afterwards queues a reconnect worker. The scan
 * state in scanDisposables and discoveredDevices is shared with scan. A background Flutter isolate
 * is started from a stored callback handle and gets pause, resume and create callbacks over the
 * registered method channels.
 */
package com.meldevio.dashcam

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import com.meldevio.dashcam.connection.AmbarellaBridge
import com.meldevio.dashcam.connection.BluetoothFileTransfer
import com.meldevio.dashcam.connection.ConnectedDashcamService.DashcamErrorException
import com.meldevio.dashcam.connection.ScanPriority
import com.meldevio.dashcam.extensions.shutdownNextbaseRxBleManager
import com.meldevio.dashcam.jobs.StartReconnectWorker
import com.meldevio.dashcam.notification.NotificationHelper
import com.meldevio.dashcam.utils.ThreadCompletableComposer
import com.meldevio.plugins.dashcam.Dashcam.DashcamConnectionStatus
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Enumerations.Status
import com.meldevio.plugins.dashcam.Enumerations.Transport

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import io.flutter.view.FlutterMain
import io.flutter.view.FlutterNativeView
import io.flutter.view.FlutterRunArguments
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.merge
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Implements DashcamService and BluetoothFileTransfer mostly by passing calls to bridge, adding
 * connection-state checks, scan cancelling and scheduler or main-thread hops around them.
 */
class DashcamConnectionService : Service(), DashcamService, BluetoothFileTransfer {
    companion object {
        /**
         * Start-intent actions handled in onStartCommand; each of the three DISCOVERED actions
         * connects only when the incoming device's address equals the remembered btClassic device.
         */
        const val ACTION_ACL_CONNECTION_DISCOVERED =
            "com.meldevio.dashcams.ACL_CONNECTION_DISCOVERED"
        const val ACTION_LEGACY_BLE_DEVICE_DISCOVERED =
            "com.meldevio.dashcams.BLE_LEGACY_DEVICE_REDISCOVERED"
        const val ACTION_BLE_DEVICE_DISCOVERED =
            "com.meldevio.dashcams.BLE_DEVICE_REDISCOVERED"
        /**
         * SCAN_ON_BOOT and CONTINUE_SCAN share one branch: a BLE scan starts when a device is
         * remembered and btClassic is not connected.
         */
        const val ACTION_CONTINUE_SCAN = "com.meldevio.dashcams.CONTINUE_SCAN"
        const val ACTION_SCAN_ON_BOOT = "com.meldevio.dashcams.SCAN_ON_BOOT"
        /**
         * Local broadcast action that welcomeBackReceiver is registered for in onCreate.
         */
        const val ACTION_WELCOME_BACK = "com.meldevio.dashcams.WELCOME_BACK"

        /**
         * Notification id passed to every startForeground call, so each call replaces the same
         * notification.
         */
        const val CONNECTION_NOTIFICATION_ID = 123123
        /**
         * Read only in the ACL and BLE discovered branches; when true the service enters the
         * foreground before connecting.
         */
        const val EXTRA_FOREGROUND_REQUESTED = "foreground_requested"
        /**
         * Holds a serialized DashcamDevice that is read back with DashcamDevice.parseFrom.
         */
        const val EXTRA_DEVICE = "device"
        /**
         * Copied into the "withBonding" key of the Bundle passed to connect, which decides whether
         * the phone is made discoverable first.
         */
        const val EXTRA_WITH_BONDING = "bonding_requested"
        private const val EXTRA_STARTED_BY_PLUGIN = "started_by_plugin"

        /** Uses [EXTRA_DEVICE] */
        @Deprecated("use EXTRA_DEVICE")
        const val EXTRA_MAC_ADDRESS = "mac_address"

        /**
         * Discoverable durations in seconds, chosen in connect: devices whose major version is 16
         * or higher get 20, all others (including those without a version) get 300.
         */
        const val DISCOVERABLE_DURATION_LEGACY = 300
        const val DISCOVERABLE_DURATION_DEFAULT = 20

        /**
         * Special request code to distinguish reconnect intent.
         */
        const val REQUEST_CODE_RECONNECT = 76768

        @JvmStatic
        fun createPluginStartIntent(context: Context): Intent {
            val intent = Intent(context, DashcamConnectionService::class.java)
            intent.putExtra(EXTRA_STARTED_BY_PLUGIN, true)
            return intent
        }

        @JvmStatic
        fun createStartScanOnBootIntent(context: Context): Intent {
            val intent = Intent(context, DashcamConnectionService::class.java)
            intent.action = ACTION_SCAN_ON_BOOT
            return intent
        }

        /**
         * In this class it only appears in log lines; the foreground decision in onStartCommand
         * uses EXTRA_FOREGROUND_REQUESTED alone.
         */
        var shouldBtReconnectTriggerForeground = false

        /**
         * Set to a new LocalBinder in onCreate and cleared in onDestroy, so it holds the live
         * service instance between the two.
         */
        @SuppressLint("StaticFieldLeak")
        var binder: LocalBinder? = null

        /**
         * Must be set through setPluginRegistrant before startAlarmService runs, or the lateinit
         * access there throws.
         */
        @JvmStatic
        private lateinit var sPluginRegistrantCallback: PluginRegistry.PluginRegistrantCallback

        /**
         * Gives clients binding in the same process a direct reference to the service.
         */
        class LocalBinder(val service: DashcamConnectionService) : Binder()

        /**
         * Every add appends, so the same channel added twice receives each callback twice;
         * stopAlarmService empties the list.
         */
        private var sBackgroundChannel = mutableListOf<MethodChannel>()

        fun setBackgroundChannel(channel: MethodChannel) {
            sBackgroundChannel.add(channel)
        }

        fun setPluginRegistrant(callback: PluginRegistry.PluginRegistrantCallback) {
            sPluginRegistrantCallback = callback
        }

        /**
         * Restarts the background scan for the last remembered Bluetooth device, if any.
         */
        val welcomeBackReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            // Shared through the companion object; onCreate registers it for ACTION_WELCOME_BACK
            // with LocalBroadcastManager and onDestroy unregisters it.
            override fun onReceive(context: Context, intent: Intent) {
                Timber.d("Welcome Back?!")
                val device = DashcamPreferences.from(context).lastDevice(Transport.btClassic)
                if (device != null) {
                    Timber.d("Restart the background scan for ${device.address}")
                    // Returns false when the scan was not started; that is only logged and nothing
                    // is retried.
                    val started = BackgroundScanHandler.startBackgroundScan(
                        context,
                        device,
                        ScanPriority.Background
                    )
                    if (!started) {
                        Timber.e("Background scan could not be restarted, unfortunately.")
                    }
                } else {
                    Timber.d("Did not have a connected device previously.")
                }
            }
        }
    }

    /**
     * Assigned in onCreate from bridge.connectionStatus(); observeConnectionStatus and
     * listenForDisconnect read it, so they must not run before onCreate.
     */
    private lateinit var connectionStatusObservable: Observable<Map<Transport, DashcamConnectionStatus>>
    /**
     * Initialized in onCreate; lastDevice, deepLink and the isolate methods all read it, so none
     * may run earlier.
     */
    private lateinit var preferences: DashcamPreferences

    private var isScreenOn: Boolean = false

    /**
     * If set, a foreground notification is shown.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * The text of the notification.
     */
    private var notificationText: String? = null

    /**
     * Registered only on Android 8 and above, so it stays null elsewhere and onDestroy skips
     * unregistering it.
     */
    private var bluetoothStateReceiver: BroadcastReceiver? = null

    private var airplaneModeReceiver: BroadcastReceiver? = null

    /**
     * Acquired in onCreate without a timeout and released in onDestroy, so the CPU stays awake for
     * the whole life of the service.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Returns the shared companion binder, or a new one bound to this instance if onDestroy
     * already cleared it.
     */
    override fun onBind(intent: Intent): IBinder? {
        val current = binder
        if (current != null) {
            return current
        }
        Timber.e("binder is null, create new bidner")
        return LocalBinder(this)
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again, instead of onBind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        super.onUnbind(intent)
        Timber.i("onUnbind")
        return true
    }

    fun onViewDestroyed() {
    }

    /**
     * Stored in preferences. The setter rebuilds the notification while in the foreground because
     * toggleAndroidForeground reads deepLink to build the tap target.
     */
    var deepLink: Pair<ComponentName, Uri>?
        get() {
            return preferences.deepLink
        }
        set(value) {
            preferences.deepLink = value
            if (isServiceInForeground()) {
                // Simply update the notification.
                toggleAndroidForeground(true)
            }
        }

    /**
     * Created in onCreate and released as the last step of onDestroy; every transport operation of
     * the service goes through it.
     */
    val bridge = AmbarellaBridge()

    /**
     * Merges the four per-transport subjects. Each is a BehaviorSubject, so a new subscriber first
     * gets four lists, one current list per transport, and later lists arrive one transport at a
     * time, never combined.
     */
    fun observeScanResults(): Observable<List<DashcamDevice>> {
        return discoveredDevices.values.merge()
    }

    override fun onCreate() {
        super.onCreate()
        Timber.i("Service creating...")
        // Set first so that a bind arriving during the rest of onCreate gets this instance.
        binder = LocalBinder(this)

        preferences = DashcamPreferences.from(this)

        notificationText = "MeldeVio"
        // Enters the foreground at once; the notification text comes from currentConnectionStatus,
        // which is still empty here.
        toggleAndroidForeground(true)

        // Flutter must finish initializing before startAlarmService can load the app bundle.
        FlutterMain.ensureInitializationComplete(applicationContext, null)

        // A dispatcher handle of -1 means none is stored. getAndSet makes sure the isolate starts
        // once per instance until onDestroy resets the flag.
        if (preferences.dispatcherHandle != -1L && !sIsIsolateCreated.getAndSet(true)) {
            startAlarmService()
        }

        bridge.create(this)

        // should pipe from the bridge
        bridge.responses.subscribe(responses)

        connectionStatusObservable = bridge.connectionStatus()
        // Each update is merged with putAll, so a transport missing from an update keeps its last
        // status. The disconnect check below reads the merged status, so an update without a
        // btClassic entry leaves the token and the Wi-Fi and Wi-Fi Direct links as they are.
        connectionStatusObservable.subscribe { status ->
            currentConnectionStatus.putAll(status)

            // Each transport reported as connected in this update is stored as the remembered
            // device for that transport.
            status
                .filter { it.value.status == Status.connected }
                .forEach { preferences.rememberDevice(it.key, it.value.device) }

            if (isServiceInForeground()) {
                // Refresh the notification text..
                toggleAndroidForeground(true)
            }

            // Once btClassic is connected with a known device, the foreground BLE scan is no
            // longer needed and is disposed.
            val device = currentConnectionStatus[Transport.btClassic]?.device
            if (isConnected() && device != null) {
                stopForegroundScan(Transport.ble)
            }

            // Bluetooth is not connected: reset the token and drop the Wi-Fi connections.
            if (currentConnectionStatus[Transport.btClassic]?.status != Status.connected) {
                // Also runs when no btClassic entry exists yet, because a missing status is not
                // connected; for example, a first update holding only a wifi entry resets the
                // token to -1.
                setToken(-1)

                // The Wi-Fi and Wi-Fi Direct links are torn down whenever btClassic is not
                // connected.
                if (isWifiConnected()) {
                    val device = currentConnectionStatus[Transport.wifi]?.device
                    if (device != null) {
                        // Errors of the disconnect are ignored.
                        disconnect(device).onErrorComplete().subscribe().addTo(disposables)
                    }
                }
                if (isWifiDirectConnected()) {
                    val device = currentConnectionStatus[Transport.wifiDirect]?.device
                    if (device != null) {
                        // Errors of the disconnect are ignored.
                        disconnect(device).onErrorComplete().subscribe().addTo(disposables)
                    }
                }
            }
        }.addTo(disposables)

        /**
         * Register the Bluetooth Manager's status of the scanner, such that we know if we're in the right
         * state to proceed with the operation eventually.
         */
        registerReceiver(scanModeReceiver, IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED))
        // The airplane-mode and scan-mode receivers are always registered, which lets onDestroy
        // unregister scanModeReceiver without a null check.
        airplaneModeReceiver = AirplaneModeReceiver()
        registerReceiver(airplaneModeReceiver, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        LocalBroadcastManager.getInstance(this).registerReceiver(welcomeBackReceiver, IntentFilter(ACTION_WELCOME_BACK))

        // The adapter is null on hardware without Bluetooth; then observeScanMode keeps its
        // SCAN_MODE_NONE default.
        val bluetoothAdapter =
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (null != bluetoothAdapter) {
            // Seeds the subject with the real current mode, which connect's skip(1) relies on so
            // that it waits for the next change.
            observeScanMode.onNext(bluetoothAdapter.scanMode)
        }

        val powerManager = (getSystemService(Context.POWER_SERVICE) as PowerManager)
        // A partial wake lock keeps the CPU running while the screen is off, so the Bluetooth work
        // continues.
        wakeLock =
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "meldevio:connection")
        wakeLock.acquire()
        Timber.d("WakeLock acquired.")

        Timber.i("Service created...")

        // The Bluetooth state receiver is registered from Android 8 onwards only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bluetoothStateReceiver = BluetoothStateReceiver()
            registerReceiver(
                bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
        }
    }

    /**
     * Each DISCOVERED branch checks the remembered btClassic device, parses or extracts the
     * incoming device, matches the address, converts it to btClassic and connects on a new thread.
     * START_STICKY_COMPATIBILITY is returned only when such a connect was started.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("Service started w/ intent: $intent")
        when (intent?.action) {
            ACTION_LEGACY_BLE_DEVICE_DISCOVERED -> {
                // Returns without stopping the service, unlike the ACL branch.
                if (lastDevice == null) {
                    Timber.w("Did not remember a BLE device and will not connect.")
                    return START_NOT_STICKY
                }

                // Copied into a local because the lastDevice getter reads preferences on every
                // access; the local keeps one value for the smart cast and the address check.
                val lastDevice = lastDevice
                if (lastDevice == null) {
                    Timber.i("Did not remember a device, will cancel & stop.")
                    BackgroundScanHandler.cancelBackgroundScan(
                        this,
                        BackgroundScanHandler.getBackgroundDiscoveryIntent(this)
                    )
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Extract the incoming device, if any.
                val device = kotlin.runCatching {
                    // runCatching turns any exception thrown while parsing into null, which leads
                    // to the else branch and stopSelf.
                    DashcamDevice.parseFrom(intent?.getByteArrayExtra(EXTRA_DEVICE))
                }.getOrNull()
                // Example: a remembered address that differs from the incoming address gives the
                // else branch, which stops the service without connecting.
                if (device != null && device.address == lastDevice.address) {
                    val transport = device.transport
                    // Stored under the incoming transport (for example ble) before bleToBtc turns
                    // it into a btClassic device.
                    preferences.rememberDevice(transport, device)
                    val btcDevice = bleToBtc(device)

                    // The "withBonding" value controls whether connect first asks the user to make
                    // the phone discoverable.
                    val arguments = Bundle()
                    arguments.putBoolean(
                        "withBonding",
                        intent!!.getBooleanExtra(EXTRA_WITH_BONDING, false)
                    )

                    // Subscribing on a new thread keeps the bonding prompt and the connect off the
                    // thread that delivered the start command.
                    connect(btcDevice, arguments)
                        .doOnSubscribe {
                            // If someone else did trigger a BLE scan, we need to disconnect that one.
                            val d = scanDisposables[Transport.ble]
                            // Reading the entry first avoids logging when no BLE scan is running;
                            // disposing an already disposed entry would have no effect anyway.
                            if (d != null && !d.isDisposed) {
                                Timber.i("Connecting, therefore disposing BLE scan... (?)")
                                scanDisposables[Transport.ble]?.dispose()
                            }
                        }
                        .subscribeOn(Schedulers.newThread())
                        .subscribe({
                        }, { error ->
                            Timber.e(error, "Error during re-connect")
                        }).addTo(disposables)

                    // Returned only after a connect has been submitted; the other exits return
                    // START_NOT_STICKY.
                    return START_STICKY_COMPATIBILITY
                } else {
                    Timber.i("The legacy background scan came back with invalid results")
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // Differs from the legacy branch in two ways: it may enter the foreground, and after a
            // successful connect it cancels the background scan.
            ACTION_ACL_CONNECTION_DISCOVERED -> {
                if (lastDevice == null) {
                    Timber.w("Did not remember a BLE device and will not connect.")
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Extract the incoming device, if any.
                val device = kotlin.runCatching {
                    DashcamDevice.parseFrom(intent?.getByteArrayExtra(EXTRA_DEVICE))
                }.getOrNull()
                if (device != null && device.address == lastDevice?.address) {
                    val transport = device.transport
                    preferences.rememberDevice(transport, device)
                    // The when matched a non-null action, so intent is not null here.
                    val toForeground = intent!!.getBooleanExtra(EXTRA_FOREGROUND_REQUESTED, false)
                    Timber.i("should go to foreground: $toForeground, $shouldBtReconnectTriggerForeground")
                    if (toForeground) {
                        toggleAndroidForeground(true)
                    }
                    val btcDevice = bleToBtc(device)

                    val arguments = Bundle()
                    arguments.putBoolean(
                        "withBonding",
                        intent.getBooleanExtra(EXTRA_WITH_BONDING, false)
                    )

                    // If connect was successfull, we're no longer in need of diskovering a device.
                    connect(btcDevice, arguments)
                        .doOnSubscribe {
                            // If someone else did trigger a BLE scan, we need to disconnect that one.
                            val d = scanDisposables[Transport.ble]
                            if (d != null && !d.isDisposed) {
                                Timber.i("Connecting, therefore disposing BLE scan... (?)")
                                scanDisposables[Transport.ble]?.dispose()
                            }
                        }
                        .subscribeOn(Schedulers.newThread())
                        .subscribe({
                            Timber.d("Stop the background scan after for ACTION_ACL_CONNECTION_DISCOVERED action at this point.")
                            // Runs only when the connect completes without error; after an error
                            // the background scan keeps running.
                            BackgroundScanHandler.cancelBackgroundScan(
                                this,
                                BackgroundScanHandler.getBackgroundDiscoveryIntent(this)
                            )
                        }, { error ->
                            Timber.e(error, "Error during re-connect")
                        }).addTo(disposables)

                    return START_STICKY_COMPATIBILITY
                } else {
                    Timber.i("The legacy background scan came back with invalid results")
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // The devices come from BackgroundScanHandler.extractDevicesFromIntent and not from
            // EXTRA_DEVICE.
            ACTION_BLE_DEVICE_DISCOVERED -> {
                if (lastDevice == null) {
                    return START_NOT_STICKY
                }

                // The matched action already proves intent is non-null. requireNotNull also
                // smart-casts intent for the later getBooleanExtra calls.
                val devices =
                    BackgroundScanHandler.extractDevicesFromIntent(this, requireNotNull(intent))

                // Use any previously remembered device.
                val lastDevice = lastDevice
                if (lastDevice == null) {
                    Timber.i("Did not remember a device, will cancel & stop.")
                    BackgroundScanHandler.cancelBackgroundScan(
                        this,
                        BackgroundScanHandler.getBackgroundDiscoveryIntent(this)
                    )
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Verify has returned the right device with BLE config.
                val index = devices.indexOfFirst { it.address == lastDevice.address }
                if (index != -1) {
                    val device = devices[index]
                    val transport = device.transport
                    preferences.rememberDevice(transport, device)
                    val toForeground = intent.getBooleanExtra(EXTRA_FOREGROUND_REQUESTED, false)
                    Timber.i("should go to foreground: $toForeground, $shouldBtReconnectTriggerForeground")
                    if (toForeground) {
                        toggleAndroidForeground(true)
                    }
                    val btcDevice = bleToBtc(device)

                    val arguments = Bundle()
                    arguments.putBoolean(
                        "withBonding",
                        intent.getBooleanExtra(EXTRA_WITH_BONDING, false)
                    )

                    connect(btcDevice, arguments)
                        .doOnSubscribe {
                            // If someone else did trigger a BLE scan, we need to disconnect that one.
                            val d = scanDisposables[Transport.ble]
                            if (d != null && !d.isDisposed) {
                                Timber.i("Connecting, therefore disposing BLE scan... (?)")
                                scanDisposables[Transport.ble]?.dispose()
                            }
                        }
                        .subscribeOn(Schedulers.newThread())
                        .subscribe({
                        }, { error ->
                            Timber.e(error, "Error during re-connect")
                        }).addTo(disposables)

                    return START_STICKY_COMPATIBILITY
                } else {
                    Timber.i("The background scan came back with invalid results")
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // scan itself also returns early while btClassic is connected or connecting, so the
            // isConnected check only skips the call.
            ACTION_SCAN_ON_BOOT, ACTION_CONTINUE_SCAN -> {
                if (lastDevice == null) {
                    return START_NOT_STICKY
                }
                if (!isConnected()) {
                    scan(Transport.ble)
                }
                return START_NOT_STICKY
            }
        }
        Timber.i("Regular start service command.")

        // REPLACE drops any pending reconnect work with the same TASK_ID, so at most one such
        // request stays queued.
        if (lastDevice != null && !isConnectedOrConnecting()) {
            Timber.i("Look for a previously connected device.")
            val reconnectWork = StartReconnectWorker.buildWorkRequest()
            with(WorkManager.getInstance(this)) {
                enqueueUniqueWork(
                    StartReconnectWorker.TASK_ID,
                    ExistingWorkPolicy.REPLACE,
                    reconnectWork
                )
            }
        }

        return START_NOT_STICKY
    }

    fun getToken(): Int {
        return bridge.token
    }

    /**
     * Returns the value it was given, after storing it in the bridge.
     */
    fun setToken(token: Int): Int {
        return token.also { bridge.token = it }
    }

    /**
     * Upon bond actions happening, the observe scan mode will be used to verify whether the scan mode
     * is active. Upon the onNext from this observable, the connection can proceed.
     */
    private var observeScanMode: BehaviorSubject<Int> =
        BehaviorSubject.createDefault(BluetoothAdapter.SCAN_MODE_NONE)
    /**
     * Forwards each system scan-mode change into observeScanMode; an intent without the extra
     * counts as SCAN_MODE_NONE.
     */
    private val scanModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val scanMode = intent.getIntExtra(
                BluetoothAdapter.EXTRA_SCAN_MODE,
                BluetoothAdapter.SCAN_MODE_NONE
            )
            observeScanMode.onNext(scanMode)
        }
    }

    /**
     * Subscribed to bridge.responses in onCreate. Being a BehaviorSubject, it hands new
     * subscribers the latest response first.
     */
    val responses: BehaviorSubject<String> = BehaviorSubject.create()

    /**
     * Disposed and cleared in onDestroy. With RxJava, a disposable added to a disposed
     * CompositeDisposable is disposed right away.
     */
    val disposables = CompositeDisposable()

    /**
     * Holds the latest known status per transport, merged across updates. It is empty until the
     * first update, so every connected check returns false before then.
     */
    private var currentConnectionStatus = mutableMapOf<Transport, DashcamConnectionStatus>()

    /**
     * Every transport starts with an already disposed placeholder, so scan can use !! and read
     * isDisposed before any real scan exists.
     */
    private var scanDisposables: MutableMap<Transport, Disposable> =
        mutableMapOf<Transport, Disposable>().apply {
            put(Transport.ble, Disposables.disposed())
            put(Transport.btClassic, Disposables.disposed())
            put(Transport.wifi, Disposables.disposed())
            put(Transport.wifiDirect, Disposables.disposed())
        }

    /**
     * One subject per transport, each starting with an empty list; scan emits an empty list when
     * it starts and then each result batch.
     */
    private val discoveredDevices = mapOf<Transport, BehaviorSubject<List<DashcamDevice>>>(
        Transport.ble to BehaviorSubject.createDefault(emptyList()),
        Transport.btClassic to BehaviorSubject.createDefault(emptyList()),
        Transport.wifi to BehaviorSubject.createDefault(emptyList()),
        Transport.wifiDirect to BehaviorSubject.createDefault(emptyList())

    )

    /**
     * The single shared scheduler is passed to ThreadCompletableComposer for connect, disconnect
     * and resetConnection.
     */
    private val scheduler = io.reactivex.schedulers.Schedulers.single()

    /**
     * Always the btClassic entry, read from preferences on each access, so changes made elsewhere
     * show up immediately.
     */
    private val lastDevice: DashcamDevice? get() = preferences.lastDevice(Transport.btClassic)

    /**
     * notificationBuilder is set or cleared only in toggleAndroidForeground, so it reflects the
     * last foreground toggle.
     */
    fun isServiceInForeground(): Boolean {
        return notificationBuilder != null
    }

    /**
     * Started means BackgroundScanHandler scans on Android 8 and above; StartedForeground means
     * this service scans itself on older versions.
     */
    enum class StartBackgroundScanResult {
        Started,
        StartedForeground,
        NotStartedNoDevice,
        NotStartedFailed;

        fun stillNeedService(): Boolean {
            return this == Started || this == StartedForeground
        }

        /**
         * Only Started allows the service to leave the foreground, because for StartedForeground
         * the scan runs inside this service.
         */
        fun mayEnterBackground(): Boolean {
            return this == Started
        }
    }

    private fun startForegroundScan() {
        scan(Transport.ble, ScanPriority.UserInterface)
    }

    /**
     * Starts the background scan for the last remembered device.
     */
    private fun startBackgroundScan(): StartBackgroundScanResult {
        // Use any previously remembered device.
        val lastDevice = lastDevice
        if (lastDevice != null) {
            var result: StartBackgroundScanResult
            // Started is reported whenever the call returns without throwing; only a thrown
            // exception gives NotStartedFailed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // For android 8+, the background scan handler is used.
                try {
                    BackgroundScanHandler.startBackgroundScan(
                        this,
                        lastDevice,
                        ScanPriority.Background
                    )
                    result = StartBackgroundScanResult.Started
                } catch (e: Throwable) {
                    Timber.e(e)
                    result = StartBackgroundScanResult.NotStartedFailed
                }
            } else {
                // Older Android versions scan in-process, filtered by the remembered address.
                scan(Transport.ble, ScanPriority.Background, lastDevice.address)
                result = StartBackgroundScanResult.StartedForeground
            }
            return result
        } else {
            return StartBackgroundScanResult.NotStartedNoDevice
        }
    }

    /**
     * Replaces any running scan for the transport, resets its result list, and for BLE connects to
     * the remembered device as soon as it shows up.
     */
    fun scan(
        transport: Transport,
        priority: ScanPriority = ScanPriority.UserInterface,
        identifier: String? = null
    ) {
        Timber.i("Scan $transport/$identifier @ $priority - START")
        // No scan of any transport starts while btClassic is connected or connecting.
        if (isConnectedOrConnecting()) {
            Timber.e("Currently connecting or connected, prevent the scan.")
            return
        }

        // Before Android 8, the legacy background scan service is stopped so it does not run
        // alongside this scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            applicationContext.stopService (Intent(this, LegacyBackgroundScanService::class.java))
        }

        Thread.dumpStack()

        // If we're already scanning for this device, cancel the search.
        val foregroundScanDisposable = scanDisposables[transport]!!
        // The old scan is disposed and a new one still starts below, so calling scan twice
        // restarts it.
        if (!foregroundScanDisposable.isDisposed) {
            Timber.i("Scan for $transport is already running, cancelling.")
            scanDisposables[transport]!!.dispose()
        }

        // Signal the scanning has started for a given transport.
        discoveredDevices[transport]?.onNext(emptyList())

        // The takeUntil predicate only acts for BLE. Returning true ends the scan after that
        // batch; returning false keeps it running, including when no device is remembered.
        val disposable = bridge.observeScan(transport, priority, identifier)
            .takeUntil { devices ->
                if (transport != Transport.ble) {
                    return@takeUntil false
                }
                val lastDevice = preferences.lastDevice(Transport.btClassic) ?: return@takeUntil false
                Timber.i(devices.toString())
                for (device in devices) {
                    if (device.address == lastDevice.address) {
                        // A remembered device that is neither connectable nor marked for unpairing
                        // is forgotten, and the loop moves on to the other devices in the batch.
                        if (!bridge.isBluetoothDeviceConnectable(device) && !bridge.isDeviceMarkedForUnpair(device)) {
                            Timber.i("Device is not paired anymore, removing from preferences.")
                            preferences.removeLastDevice(Transport.btClassic)
                            continue
                        }

                        // Attempt to connect to a device that matches MAC to last connected one.
                        scanDisposables[transport]?.dispose()
                        connect(bleToBtc(device))
                            .subscribeOn(Schedulers.newThread())
                            .subscribe({
                                Timber.i("Reconnect was submitted successfully.")
                            }, { error ->
                                Timber.e(error, "Error during re-connect")
                            }).addTo(disposables)

                        return@takeUntil true
                    }
                }
                return@takeUntil false
            }
            .subscribe({ devices ->
                Timber.i("Scan $transport/$identifier @ $priority - RESULT")
                // Each result batch replaces the current list for that transport.
                discoveredDevices[transport]?.onNext(devices)
            }, { error ->
                if (error is DashcamErrorException) {
                    Timber.e("Scan error: ${error.reason}")
                }
                Timber.i(error, "Can not discover")
                // Disposing the entry on error or completion makes isDisposed true, so later
                // checks treat the scan as stopped.
                scanDisposables[transport]?.dispose()
            }, {
                Timber.i("Scan $transport/$identifier - DONE")
                scanDisposables[transport]?.dispose()
            })


        // Stored after subscribing, so stopForegroundScan, handleConnect and onDestroy can cancel
        // this scan later.
        scanDisposables[transport] = disposable
    }

    /**
     * Disposes the scan of the given transport, or all scans when no transport is given.
     */
    fun stopForegroundScan(transport: Transport? = null) {
        // With no transport given, all four entries are disposed.
        if (null != transport) {
            scanDisposables[transport]?.dispose()
        } else {
            scanDisposables.values.forEach() { disposer ->
                disposer.dispose()
            }
        }
    }

    /**
     * At most one disconnect listener runs at a time; take(1) disposes it after the first
     * disconnect, so the next connect can register a new one.
     */
    var onDisconnectDisposable: Disposable? = null
    /**
     * Waits for the first status update in which btClassic is neither connected nor connecting,
     * then unpairs a marked device, shuts down the BLE manager and queues the reconnect worker.
     */
    private fun listenForDisconnect(device: DashcamDevice) {
        Timber.i("listenForDisconnect")
        if (onDisconnectDisposable == null || onDisconnectDisposable?.isDisposed == true) {
            onDisconnectDisposable = connectionStatusObservable
                .map({
                    checkIsConnectedOrConnecting(it)
                })
                .filter { !it }
                .take(1)
                .subscribe({
                    Timber.i("We are disconnected.. how to decide?, service in FG: ${isServiceInForeground()}")

                    // Bond removal runs only here, once the link is down, for devices marked
                    // through markForBondRemoval.
                    if (bridge.isDeviceMarkedForUnpair(device)) {
                        bridge.unpairNow(device)
                            .subscribe({}, { Timber.e(it) })
                            .addTo(disposables)
                    }

                    // Shutting down the BLE manager.
                    shutdownNextbaseRxBleManager(applicationContext)

                    // If we have a stored device, try to discover it once again.
                    val reconnectWork = StartReconnectWorker.buildWorkRequest()
                    val operation = WorkManager.getInstance(this)
                        .enqueueUniqueWork(
                            StartReconnectWorker.TASK_ID,
                            ExistingWorkPolicy.REPLACE,
                            reconnectWork
                        )
                    // The listener runs on the main thread once enqueueing finishes, whether it
                    // succeeded or failed.
                    operation.result.addListener(
                        {
                            // The service stops itself only when it is in the foreground, leaving
                            // reconnecting to the worker.
                            if (isServiceInForeground()) {
                                stopSelf()
                            }
                        },
                        ContextCompat.getMainExecutor(this)
                    )
                }
                )
        }
    }

    /**
     * Cancels scans and the disconnect listener before the receivers and disposables, and releases
     * the wake lock and bridge last.
     */
    override fun onDestroy() {
        super.onDestroy()
        Timber.i("onDestroy")
        binder = null
        scanDisposables.values.forEach { disposer ->
            disposer.dispose()
        }
        scanDisposables.clear()
        onDisconnectDisposable?.dispose()
        onDisconnectDisposable = null
        // getAndSet(false) stops the isolate only if onCreate started it, and lets a later
        // onCreate start it again.
        if (sIsIsolateCreated.getAndSet(false)) {
            stopAlarmService(this)
        }
        unregisterReceiver(scanModeReceiver)
        airplaneModeReceiver?.let { unregisterReceiver(it) }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(welcomeBackReceiver)
        bluetoothStateReceiver?.let { unregisterReceiver(it) }
        // The composite is disposed and then cleared, which also ends the connection-status
        // subscription made in onCreate.
        disposables.dispose()
        disposables.clear()
        wakeLock.release()
        Timber.d("WakeLock released.")
        bridge.release()
    }

    /**
     * Check whether a given transport is connected.
     */
    private fun checkIsConnected(transport: Transport) =
        currentConnectionStatus[transport]?.status == Status.connected

    /**
     * Whether Bluetooth Classic is currently connected or connecting.
     */
    fun isConnectedOrConnecting(): Boolean {
        // Reads only the btClassic entry; Wi-Fi and BLE states don't affect the result.
        return checkIsConnectedOrConnecting(currentConnectionStatus)
    }

    /**
     * Check whether a given transport is connected or connecting.
     */
    private fun checkIsConnectedOrConnecting(transport: Transport) =
        currentConnectionStatus[transport]?.status == Status.connected ||
                currentConnectionStatus[transport]?.status == Status.connecting

    /**
     * Check whether Bluetooth Classic is connected or connecting in the given statuses.
     */
    private fun checkIsConnectedOrConnecting(statuses: Map<Transport, DashcamConnectionStatus>) =
        statuses[Transport.btClassic]?.status == Status.connected ||
                statuses[Transport.btClassic]?.status == Status.connecting

    /**
     * Reads only the btClassic entry, like isConnectedOrConnecting but without the connecting
     * state.
     */
    private fun checkIsAnyConnected(statuses: Map<Transport, DashcamConnectionStatus>) =
        statuses[Transport.btClassic]?.status == Status.connected

    private fun isConnected(): Boolean {
        return checkIsAnyConnected(currentConnectionStatus)
    }

    /**
     * Check whether the Wi-Fi transport is connected.
     */
    private fun isWifiConnected() = currentConnectionStatus[Transport.wifi]?.status == Status.connected

    /**
     * Check whether the Wi-Fi Direct transport is connected.
     */
    private fun isWifiDirectConnected() =
        currentConnectionStatus[Transport.wifiDirect]?.status == Status.connected

    /**
     * Connect to a a given device.
     */
    override fun connect(device: DashcamDevice, parameters: Bundle?): Completable {
        // A missing Bundle or a missing key both mean no bonding.
        val withBonding = parameters?.getBoolean("withBonding") ?: false
        if (device.transport == Transport.btClassic && withBonding) {
            val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            // If the phone is already discoverable, no new prompt is shown and the connect goes
            // ahead at once.
            if (bluetoothAdapter.scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Timber.e("still discoverable, therefore will not retrigger the connection")
                return handleConnect(device, parameters)
            } else {
                Timber.d("connect - 2b")
                // Example: version major 15, or no version at all, gives 300 seconds; major 16
                // gives 20.
                var duration: Int = DISCOVERABLE_DURATION_LEGACY
                if (device.hasVersion() && device.version.hasMajor()) {
                    if (device.version.major >= 16) {
                        duration = DISCOVERABLE_DURATION_DEFAULT
                    }
                }
                // The subject replays the current mode on subscribe; skip(1) drops it and take(1)
                // waits for the next change of any kind, so the connect starts only after the scan
                // mode changes and does not finish if it never does.
                return observeScanMode
                    .doOnSubscribe {
                        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                        intent.putExtra(
                            BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                            duration
                        )
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    .skip(1)
                    .take(1)
                    .flatMapCompletable { scanMode ->
                        return@flatMapCompletable handleConnect(device, parameters)
                    }
            }
        } else {
            return handleConnect(device, parameters)
        }
    }

    /**
     * Completes at once without connecting when the transport is already connected or connecting,
     * so callers see success either way.
     */
    private fun handleConnect(device: DashcamDevice, parameters: Bundle?): Completable {
        val transport = device.transport
        if (checkIsConnectedOrConnecting(transport)) {
            Timber.e("Preventing the request to go through..")
            return Completable.complete()
        } else {
            return bridge.connect(device, parameters)
                .doOnSubscribe {
                    // A btClassic connect also stops the BLE scan, and any connect stops the scan
                    // of its own transport.
                    if (device.transport == Transport.btClassic) {
                        scanDisposables[Transport.ble]?.dispose()
                    }
                    scanDisposables[device.transport]?.dispose()
                }
                .doOnComplete {
                    // Only a btClassic connect arms the disconnect listener that later queues a
                    // reconnect.
                    if (device.transport == Transport.btClassic) {
                        listenForDisconnect(device)
                    }
                }
                .compose(ThreadCompletableComposer(scheduler))
        }
    }

    /**
     * Disconnect from a given device.
     */
    override fun disconnect(device: DashcamDevice, parameters: Bundle?): Completable {
        // Runs on the shared single scheduler through ThreadCompletableComposer, like connect and
        // resetConnection.
        return bridge.disconnect(device, parameters)
            .compose(ThreadCompletableComposer(scheduler))
    }

    /**
     * Retrieve the IP address of the connection to the device.
     */
    override fun getConnectedIpAddress(device: DashcamDevice): Single<String> {
        return bridge.getConnectedIpAddress(device)
    }

    /**
     * Sends a request to the device.
     */
    override fun send(device: DashcamDevice, request: String, timeout: Int): Single<String> {
        return bridge.send(device, request, timeout)
    }

    /**
     * Check if the device is paired to the service.
     */
    override fun isPaired(device: DashcamDevice): Single<Boolean> {
        return bridge.isPaired(device)
    }

    /**
     * Removes the bond with the device right away.
     */
    override fun unpairNow(device: DashcamDevice): Single<Boolean> {
        return bridge.unpairNow(device)
    }

    /**
     * Marks or unmarks the device for bond removal.
     */
    override fun markForBondRemoval(device: DashcamDevice, yesNo: Boolean): Single<Boolean> {
        return bridge.markForBondRemoval(device, yesNo)
    }

    /**
     * Resets the connection of the given transport.
     */
    override fun resetConnection(transport: Transport): Completable {
        return bridge.resetConnection(transport)
            .compose(ThreadCompletableComposer(scheduler))
    }

    /**
     * Emits the devices discovered for the given transport.
     */
    override fun observeScan(transport: Transport, priority: ScanPriority, identifier: String?): Observable<List<DashcamDevice>> {
        // Returns the shared subject for the transport and ignores priority and identifier; scan
        // is what feeds it. getValue throws for a transport without a map entry.
        return discoveredDevices.getValue(transport)
    }

    fun observeConnectionStatus(): Observable<Map<Transport, DashcamConnectionStatus>> {
        return connectionStatusObservable
    }

    /**
     * Only the transport changes; every other field of the device is copied as is.
     */
    private fun bleToBtc(device: DashcamDevice): DashcamDevice {
        if (device.transport == Transport.ble) {
            return device.toBuilder().setTransport(Transport.btClassic).build()
        } else {
            return device
        }
    }

    /**
     * Toggles the foreground state of the service, together with its notification.
     */
    fun toggleAndroidForeground(toggle: Boolean) {
        // Each true call rebuilds the builder from the current status and deep link; calling
        // startForeground again with the same id updates the notification that is shown.
        if (toggle) {
            val notificationChannelId = NotificationHelper.createChannel(this)

            // Converts the Kotlin pair into the androidx Pair type that NotificationHelper.build
            // takes.
            val deeplink: androidx.core.util.Pair<ComponentName, Uri>? = deepLink
                ?.let { androidx.core.util.Pair(it.first, it.second) }

            notificationBuilder = NotificationHelper.build(
                this, notificationChannelId,
                NotificationHelper.buildNotificationText(
                    this,
                    currentConnectionStatus
                ),
                deeplink
            )

            // Go to the foreground.
            startForeground(CONNECTION_NOTIFICATION_ID, notificationBuilder!!.build())
        } else {
            notificationBuilder = null
            // The true argument also removes the notification.
            stopForeground(true)
        }
    }

    /**
     * The four file-transfer methods deliver the bridge's results on the Android main thread.
     */
    override fun openBtFileTransferSocket(device: DashcamDevice): Single<Boolean> {
        return bridge.openBtFileTransferSocket(device).observeOn(AndroidSchedulers.mainThread())
    }

    override fun closeBtFileTransferSocket(device: DashcamDevice): Single<Boolean> {
        return bridge.closeBtFileTransferSocket(device).observeOn(AndroidSchedulers.mainThread())
    }

    override fun download(device: DashcamDevice, target: String): Single<Long> {
        return bridge.download(device, target).observeOn(AndroidSchedulers.mainThread())
    }

    override fun upload(device: DashcamDevice, source: String): Single<Long> {
        return bridge.upload(device, source).observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Created in startAlarmService and destroyed in stopAlarmService; it hosts the background
     * Flutter isolate.
     */
    private var sBackgroundFlutterView: FlutterNativeView? = null
    /**
     * Set to true by pauseAlarmService and to false by resumeAlarmService.
     */
    val sPaused = AtomicBoolean(false)
    val sIsIsolateCreated = AtomicBoolean(false)
    val sIsIsolateInitialized = AtomicBoolean(false)
    /**
     * Starts true so that the first onInitialized also sends the resume callback.
     */
    val sIsIsolatePaused = AtomicBoolean(true)

    /**
     * Example for a new isolate: each channel gets the on-create handle, then the on-resume
     * handle, because the paused flag starts as true.
     */
    fun onInitialized() {
        sIsIsolateInitialized.set(true)
        synchronized(sAlarmQueue) {
            val cb = preferences.reconnectCallbackOnCreateHandle
            for (c in sBackgroundChannel) {
                c.invokeMethod("callback", listOf(cb))
            }
            if (sIsIsolatePaused.getAndSet(false)) {
                resumeAlarmService()
            }
        }
    }

    /**
     * Internal method with actual logic to start & run the isolate.
     */
    fun startAlarmService() {
        // A handle of -1 means none is stored; onCreate only calls this method when one exists.
        val dispatcher = preferences.dispatcherHandle
        Timber.i("[dashcam] Starting the background isolate, callback: $dispatcher")

        FlutterMain.ensureInitializationComplete(
            this,
            arrayOf("source=DashcamConnectionService")
        )
        val mAppBundlePath = FlutterMain.findAppBundlePath()
        // Resolves the stored handle into the entrypoint name and library path for the Dart
        // callback.
        val mInfo = FlutterCallbackInformation.lookupCallbackInformation(dispatcher)
        val args = FlutterRunArguments()
        // The true argument creates the view as a background view, with no UI attached.
        sBackgroundFlutterView = FlutterNativeView(this, true)
        Timber.i("Starting Dashcam Service...")
        args.bundlePath = mAppBundlePath
        args.entrypoint = mInfo.callbackName
        args.libraryPath = mInfo.callbackLibraryPath
        sBackgroundFlutterView?.runFromBundle(args)
        // Plugins are registered on the new view's registry; this needs setPluginRegistrant to
        // have been called before.
        sPluginRegistrantCallback.registerWith(sBackgroundFlutterView!!.pluginRegistry)
    }

    /**
     * Invokes the resume callback on the background channels.
     */
    fun resumeAlarmService() {
        // Sends the stored on-resume handle to every registered channel.
        val cb = preferences.reconnectCallbackOnResumeHandle
        for (c in sBackgroundChannel) {
            c.invokeMethod("callback", listOf(cb))
        }
        sPaused.set(false)
    }

    /**
     * Invokes the pause callback on the background channels.
     */
    fun pauseAlarmService() {
        // Sends the stored on-pause handle to every registered channel.
        val cb = preferences.reconnectCallbackOnPauseHandle
        for (c in sBackgroundChannel) {
            c.invokeMethod("callback", listOf(cb))
        }
        sPaused.set(true)
    }

    /**
     * Public method to stop the Isolate.
     */
    fun stopAlarmService(context: Context) {
        Timber.d("Stopping Isolate")
        // Clearing the channels means later pause or resume calls reach no one until new channels
        // are added.
        sBackgroundChannel.clear()
        if (sBackgroundFlutterView != null) {
            val pluginRegistry = sBackgroundFlutterView!!.pluginRegistry
            if (pluginRegistry != null) {
                pluginRegistry.onViewDestroy(sBackgroundFlutterView)
            }
            sBackgroundFlutterView!!.destroy()
        }
        sBackgroundFlutterView = null
        // Resetting the flags makes the next startAlarmService and onInitialized behave as for a
        // fresh isolate.
        sIsIsolateCreated.set(false)
        sIsIsolateInitialized.set(false)
        sIsIsolatePaused.set(true)
    }

    val sPersistentAlarmsLock = Any()
    /**
     * Used as the monitor that onInitialized synchronizes on.
     */
    val sAlarmQueue = mutableListOf<Intent>()
}
