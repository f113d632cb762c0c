/*
 * Bridges a Flutter method channel to a bound DashcamConnectionService: each incoming call is
 * answered either right here or after getService has started and bound the service, then
 * dispatched by onServiceCall. Once bound, the service's connection status, responses and scan
 * results are pushed on the main thread into three sinks that were registered on the same
 * messenger at construction. Rx subscriptions are grouped so they can be torn down together: per
 * transport, for Bluetooth file transfers, and for the binding itself. When the Flutter view is
 * destroyed, destroy drops all of them, and disposing the binding unbinds the service.
 */
package com.meldevio.dashcam

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import com.meldevio.dashcam.connection.ConnectedDashcamService
import com.meldevio.plugins.dashcam.Dashcam
import com.meldevio.plugins.dashcam.Enumerations
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterNativeView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import timber.log.Timber
import java.util.Collections

class DashcamPlugin(registrar: PluginRegistry.Registrar, val isUiPlugin: Boolean) : MethodChannel.MethodCallHandler, PluginRegistry.ViewDestroyListener {
    /**
     * The registrar's active context, which can be an Activity or a Service. It is used to start,
     * bind and unbind the service and to read resources and the Wi-Fi manager.
     */
    private val context: Context?

    private val dashcamPrefs: DashcamPreferences
    /**
     * Holds the latest scan list; each device is serialized to protobuf bytes so the list can
     * cross the channel. It starts as an empty list.
     */
    private val scanResultsSink = CombinedSink<List<Dashcam.DashcamDevice>,ArrayList<ByteArray>>("$NS/scan",
            Collections.emptyList()) {
            ArrayList(it.map { it.toByteArray() })
    }
    /**
     * Holds the latest status per transport, converted by convertConnectionStatusMap so that keys
     * and values are channel-encodable.
     */
    private val connectionStatusSink = CombinedSink<Map<Enumerations.Transport, Dashcam.DashcamConnectionStatus>, Map<Int,ByteArray>>("$NS/connectionStatus",
            emptyMap()) {
        convertConnectionStatusMap(it)
    }
    private val responseSink = CachingSink("$NS/responses")
    /**
     * Holds the forwarding subscriptions of the current binding and the getService subscriptions
     * made in onMethodCall; it is cleared when the binding is lost or cancelled.
     */
    private val serviceDisposable = CompositeDisposable()
    /**
     * The bound service cached by getService; it is reset to null when the service disconnects or
     * its binding dies, so the next call binds again.
     */
    private var service: DashcamConnectionService? = null
    /**
     * One CompositeDisposable per transport, created lazily by compositeDisposableFor, so each
     * transport's pending calls can be dropped as a group.
     */
    private val disposables = mutableMapOf<Enumerations.Transport, CompositeDisposable>()
    /**
     * Kept apart from the per-transport groups so that "bt.cancel" can cancel every open, close,
     * download and upload without touching other calls.
     */
    private val btFileTransferDisposables = CompositeDisposable()
    private var serviceBindingDisposable: Disposable? = null
    /**
     * Callers waiting for a binding that is already under way; each is answered and the list
     * emptied once the binding delivers or fails.
     */
    private val serviceEmitters = mutableListOf<SingleEmitter<DashcamConnectionService>>()

    /**
     * Registers the three sinks on the messenger before any call can arrive, so Dart listeners can
     * attach as soon as the plugin exists.
     */
    init {
        scanResultsSink.registerWith(registrar.messenger())
        connectionStatusSink.registerWith(registrar.messenger())
        responseSink.registerWith(registrar.messenger())
        context = registrar.activeContext()
        dashcamPrefs = DashcamPreferences.from(registrar.context());
    }

    /**
     * Only "ping" and "scannedDevices" are answered without the service; every other method first
     * waits for getService and reports a "connection" error if the binding fails.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ping" -> return result.success("pong")
            "scannedDevices" -> return result.success(scanResultsSink.current())
            else -> getService().subscribe(
                    { onServiceCall(call, it, result) },
                    { result.error("connection", "service not available", null) }
            ).addTo(serviceDisposable)
        }
    }

    /**
     * Dispatches a call once the bound service is known. Most branches decode a protobuf
     * DashcamRequest from the byte-array arguments and file the resulting subscription under that
     * device's transport.
     */
    private fun onServiceCall(call: MethodCall, service: DashcamConnectionService, result: MethodChannel.Result) {
        when (call.method) {
            "scan" -> {
                val transport = Enumerations.Transport.forNumber(call.arguments as Int)
                service.scan(transport)
                result.success(true)
            }
            "callback.register" -> {
                // Arguments must be a map; anything else is rejected before any handle is read or
                // stored.
                if (call.arguments !is Map<*, *>) {
                    return result.error(call.method, "invalid parameters", null)
                }
                // Flutter's standard codec sends integers that fit in 32 bits as Int and larger
                // ones as Long, so both are accepted and widened to Long. A missing or non-numeric
                // value ends the call with an error naming the key.
                val onCreateHandle = when (val value = call.argument<Any?>("onCreate")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> return result.error(call.method, "invalid onCreate", null)
                }
                val onResumeHandle = when (val value = call.argument<Any?>("onResume")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> return result.error(call.method, "invalid onResume", null)
                }
                val onPauseHandle = when (val value = call.argument<Any?>("onPause")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> return result.error(call.method, "invalid onPause", null)
                }
                // All three handles are stored only after all three have passed validation, so a
                // partly invalid request changes nothing.
                dashcamPrefs.reconnectCallbackOnCreateHandle = onCreateHandle
                dashcamPrefs.reconnectCallbackOnResumeHandle = onResumeHandle
                dashcamPrefs.reconnectCallbackOnPauseHandle = onPauseHandle
                Timber.i("registered onCreate, onResume & onPause handles")
                result.success(true)
            }
            "callback.dispatcher" -> {
                val handle = call.arguments as Long
                dashcamPrefs.dispatcherHandle = handle
                Timber.i("registered dispatcher handle")
                result.success(true)
            }
            "DashcamCallback.initialized" -> {
                service.onInitialized()
                result.success(true)
            }
            "stopScan" -> {
                val transport = Enumerations.Transport.forNumber(call.arguments as Int)
                service.stopForegroundScan(transport)
                result.success(true)
            }
            "initialize" -> {
                (call.arguments as? ByteArray)?.let {
                    try {
                        val initialization = Dashcam.Initialization.parseFrom(it)
                        // The component string must hold a package and a class separated by "/",
                        // for example "com.x/com.x.Main". With no slash, destructuring throws, and
                        // the catch below turns that into a channel error; any parts after the
                        // second are ignored.
                        val (androidPackage, androidClass) = initialization.androidComponent.split("/")
                        service.deepLink =
                                Pair(ComponentName(androidPackage, androidClass),
                                        Uri.parse(initialization.deepLink))
                    } catch (e: Throwable) {
                        return result.error(call.method, e.message, null)
                    }
                }
                result.success(true)
            }
            "background.start" -> {
                // getAndSet makes the first call see false and start the alarm service, while
                // every later call sees true and only succeeds.
                if (!service.sIsIsolateCreated.getAndSet(true)) {
                    service.startAlarmService()
                }
                result.success(true)
            }
            "sweetblue.version" -> result.success(context!!.getString(R.string.sweetblue_version))
            "markForForeground" -> result.success(true)
            "token.get" -> result.success(service.getToken())
            "token.set" -> result.success(service.setToken(call.arguments as Int))
            "showNotification" -> {
                service.toggleAndroidForeground(true)
                result.success(true)
            }
            "hideNotification" -> {
                service.toggleAndroidForeground(false)
                result.success(true)
            }
            "connectionStatus" -> {
                try {
                    // take(1) turns the status stream into a one-off snapshot, so the result is
                    // answered once and the subscription then ends.
                    service.observeConnectionStatus().take(1)
                            .subscribe({ result.success(convertConnectionStatusMap(it)) },
                                    { result.error(call.method, it.toString(), null) })
                } catch (e: Throwable) {
                    Timber.e(e)
                    result.error(call.method, e.toString(), null)
                }
            }
            "session.ip" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.getConnectedIpAddress(device).subscribe { result.success(it) }
                            .addTo(compositeDisposableFor(device.transport))
                }
            }
            "connect" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    val args = Bundle()
                    // An optional command travels to the connect call as a "password" extra;
                    // classic Bluetooth connections also ask for bonding.
                    if (hasFullCommand()) {
                        args.putString("password", fullCommand)
                    }
                    if (device.transport == Enumerations.Transport.btClassic) {
                        args.putBoolean("withBonding", true)
                    }
                    service.connect(device, args).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            {
                                result.success(true) },
                            {
                                Timber.i(it)
                                result.success(false) }
                    ).addTo(compositeDisposableFor(device.transport))
                }
            }
            "disconnect" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    // A request without a command means the device should be forgotten
                    val shouldForget = fullCommand.isNullOrBlank();
                    val args = Bundle()
                    args.putBoolean(ConnectedDashcamService.PARAM_SHOULD_FORGET, shouldForget)
                    service.disconnect(device, args)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                result.success(true)
                            }, {
                                Timber.i(it)
                                result.success(false) }
                            ).addTo(compositeDisposableFor(device.transport))
                }
            }
            "reset" -> {
                val request = call.arguments as Int
                val transport = Enumerations.Transport.forNumber(request)
                // The whole transport is reset, not a single device; completion maps to true and
                // any error maps to false, not to a channel error.
                service.resetConnection(transport)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    result.success(true)
                                },
                                {
                                    result.success(false)
                                }
                        ).addTo(compositeDisposableFor(transport))
            }
            "device.send" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    // On failure the command is sent back as the error details, so the Dart side
                    // can tell which command failed.
                    service.send(device, fullCommand, timeout)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { result.success(it) },
                                    {
                                        Timber.i(it)
                                        result.error(call.method, it.message, fullCommand)
                                    }
                            ).addTo(compositeDisposableFor(device.transport))
                }
            }
            "bt.isPaired" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.isPaired(device)
                            .subscribe({result.success(it)})
                            .addTo(compositeDisposableFor(device.transport))
                }
            }
            "bt.removeBond" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.markForBondRemoval(device, true)
                            .subscribe({result.success(it)})
                            .addTo(compositeDisposableFor(device.transport))
                }
            }
            "bt.unpairNow" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.unpairNow(device)
                            .subscribe({result.success(it)})
                            .addTo(compositeDisposableFor(device.transport))
                }
            }
            "bt.openSocket" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.openBtFileTransferSocket(device)
                            .subscribe(
                                    { result.success(it) },
                                    { result.error(call.method, it.message, null) }
                            ).addTo(btFileTransferDisposables)
                }
            }
            "bt.closeSocket" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.closeBtFileTransferSocket(device)
                            .subscribe(
                                    { result.success(it) },
                                    { result.error(call.method, it.message, null) }
                            ).addTo(btFileTransferDisposables)
                }
            }
            "bt.download" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    // The service's numeric result is narrowed to Int before it is sent over the
                    // channel, and the same is done for uploads.
                    service.download(device, file)
                            .subscribe(
                                    { result.success(it.toInt()) },
                                    { result.error(call.method, it.message, null) }
                            ).addTo(btFileTransferDisposables)
                }
            }
            "bt.upload" -> {
                Dashcam.DashcamRequest.parseFrom(call.arguments as ByteArray).run {
                    service.upload(device, file)
                            .subscribe(
                                    { result.success(it.toInt()) },
                                    { result.error(call.method, it.message, null) }
                            ).addTo(btFileTransferDisposables)
                }
            }
            "bt.cancel" -> {
                // clear disposes every pending transfer but leaves the composite usable, whereas
                // dispose would make it reject later transfers.
                btFileTransferDisposables.clear()
                result.success(true);
            }
            "wifi.frequency" -> {
                val wifiManager = context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // connectionInfo can be null, and a frequency of -1 is reported the same way as
                // null. For example, 2437 is passed through as is, while -1 becomes null.
                val frequency = wifiManager.connectionInfo?.frequency
                if (frequency == null || frequency == -1) {
                    result.success(null)
                } else {
                    result.success(frequency)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onViewDestroy(view: FlutterNativeView): Boolean {
        Timber.d("onViewDestroy: We are UI: $isUiPlugin")
        // Only the UI plugin does this, and only while a device is connected or connecting; the
        // service's foreground mode is switched back on before this plugin lets go.
        if (isUiPlugin && service?.isConnectedOrConnecting() == true) {
            service?.toggleAndroidForeground(true)
        }
        destroy()
        // Returning false tells Flutter that the plugin does not take over the native view, so the
        // view is destroyed as usual.
        return false
    }

    /**
     * Hands out the cached service when one is bound. Otherwise it starts the service and binds to
     * it, and caches the bound instance on first delivery, so later calls skip binding. Calls that
     * come while a binding is under way wait for that binding's service.
     */
    private fun getService(): Single<DashcamConnectionService> {
        // Deferred until subscription: each subscriber either gets the cached service at once or
        // joins the waiting list.
        return Single.create<DashcamConnectionService> { serviceEmitter ->
            service?.let {
                serviceEmitter.onSuccess(it)
                return@create
            }
            serviceEmitters.add(serviceEmitter)
            // Only the first waiter starts a binding; later ones are answered when that binding
            // delivers.
            if (serviceEmitters.size > 1) return@create
            // Disposing a previous binding runs its cancellable, which unbinds that connection
            // before a new one is made.
            serviceBindingDisposable?.dispose()
            serviceBindingDisposable = Observable.create<DashcamConnectionService> { emitter ->
                if (context == null) {
                    emitter.onComplete()
                    return@create
                }
                val intent = DashcamConnectionService.createPluginStartIntent(context)
                context.startService(intent)
                val serviceConnection = object : ServiceConnection {
                    override fun onServiceConnected(className: ComponentName, binder: IBinder) {
                        Timber.i("DashcamPlugin.serviceConnection: onServiceConnected")
                        // The binder is cast to the service's LocalBinder, which yields the
                        // service object directly.
                        val service = (binder as DashcamConnectionService.Companion.LocalBinder).service
                        // A UI plugin turns off the service's foreground mode while it is bound;
                        // onViewDestroy turns it back on when needed.
                        if (isUiPlugin) {
                            service.toggleAndroidForeground(false)
                        }
                        // All three forwarding streams are observed on the main thread because
                        // Flutter platform channels must be used from it. They go into
                        // serviceDisposable so that a disconnect or unbind stops them.
                        service.observeConnectionStatus()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { connectionStatusSink.update(it) }
                                .addTo(serviceDisposable)
                        service.responses
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { responseSink.add(it) }
                                .addTo(serviceDisposable)
                        service.observeScanResults()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { scanResultsSink.update(it) }
                                .addTo(serviceDisposable)
                        // Hands the service to the subscriber below, which caches it and releases
                        // the waiters; a later reconnect emits again and only refreshes the cache.
                        emitter.onNext(service)
                    }

                    override fun onServiceDisconnected(className: ComponentName) {
                        Timber.i("DashcamPlugin.serviceConnection: onServiceDisconnected: $className")
                        // Forwarding stops and the cache is dropped, so the next call rebinds.
                        // Completing the stream also ends it, which runs the cancellable below and
                        // unbinds.
                        serviceDisposable.clear()
                        service = null
                        emitter.onComplete()
                    }

                    override fun onBindingDied(name: ComponentName?) {
                        Timber.i("DashcamPlugin.serviceConnection: onBindingDied")
                        serviceDisposable.clear()
                        // The cache is dropped here too, but the stream is not completed.
                        service = null
                    }

                    override fun onNullBinding(name: ComponentName?) {
                        Timber.i("DashcamPlugin.serviceConnection: onNullBinding")
                    }
                }
                // No flags: the service has already been started explicitly above
                context.bindService(intent, serviceConnection, 0)
                // Runs when the binding disposable is disposed (from destroy or a new binding) or
                // the stream ends: it unbinds and stops forwarding.
                emitter.setCancellable {
                    context.unbindService(serviceConnection)
                    serviceDisposable.clear()
                }
            }.subscribe({
                // Caches the first service and answers every queued caller with it in the order
                // they arrived.
                service = it
                serviceEmitters.forEach { emitter -> emitter.onSuccess(it) }
                serviceEmitters.clear()
            }, {
                Timber.i(it)
                // A failed binding fails every queued caller; each one then reports a "connection"
                // error through onMethodCall.
                serviceEmitters.forEach { emitter -> emitter.onError(it) }
                serviceEmitters.clear()
            }, {
                Timber.i("Service discovery finished.")
            })
        }
    }

    /**
     * Creates the group for a transport on first use; after destroy empties the map, a later call
     * gets a fresh group.
     */
    private fun compositeDisposableFor(transport: Enumerations.Transport): CompositeDisposable {
        if (!disposables.containsKey(transport)) {
            disposables[transport] = CompositeDisposable()
        }
        return disposables[transport]!!
    }

    private fun convertConnectionStatusMap(map: Map<Enumerations.Transport, Dashcam.DashcamConnectionStatus>): Map<Int,ByteArray> {
        // Keys become the transport's protobuf number and values become serialized status bytes,
        // so a map of {transport → status} turns into {number → bytes} for the channel.
        return map.map { it.key.number to it.value }.toMap().entries.map {it.key to it.value.toByteArray() }.toMap()
    }

    /**
     * Cancels all per-transport and transfer calls, unbinds through the binding's cancellable, and
     * forgets waiting callers without answering them.
     */
    private fun destroy() {
        Timber.i("destroy.")
        disposables.entries.forEach { it.value.clear() }
        disposables.clear()
        btFileTransferDisposables.clear()
        serviceBindingDisposable?.dispose()
        serviceEmitters.clear()
    }

    companion object {
        const val NS = "plugins.meldevio.com/dashcam"
        private const val REQ_START_DISCOVERABILITY = 21673167

        @Suppress("unused")
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            Timber.i("[DashcamPlugin] registerWith: $registrar")
            val methodChannel = MethodChannel(registrar.messenger(), "$NS/methods")
            // The plugin counts as the UI instance only when it is registered against an Activity.
            val isUiPlugin = registrar.activeContext() is Activity
            DashcamPlugin(registrar, isUiPlugin).also { plugin ->
                methodChannel.setMethodCallHandler(plugin)
                // When registered inside a Service, the same plugin also handles the background
                // channel, and that channel is handed to the service.
                if (registrar.activeContext() is Service) {
                    val backgroundChannel = MethodChannel(registrar.messenger(), "$NS/background")
                    backgroundChannel.setMethodCallHandler(plugin)
                    DashcamConnectionService.setBackgroundChannel(backgroundChannel)
                }
                // Lets onViewDestroy run destroy when the Flutter view goes away.
                registrar.addViewDestroyListener(plugin)
            }
        }
    }

}
