/*
 * Android service that runs a Dart callback in a background Flutter engine and can put itself in
 * the foreground with a notification. On creation, if a dispatcher handle is saved in the
 * "dataOrder-bg" preferences, it starts Flutter, creates an engine bound to the service and opens
 * a method channel. It then executes that dispatcher. When Dart reports
 * "DataOrderCallback.initialized", the service sends the stored onCreate handle back through
 * "callback". The started flag makes the engine start at most once and get released only on
 * destroy after a start.
 */
package com.meldevio.plugins.data_order_isolate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder

import androidx.lifecycle.LifecycleService

import notifier.NotificationFactory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import io.flutter.view.FlutterMain

import java.util.concurrent.atomic.AtomicBoolean

import notifications.NotificationInfo

import logging.AppLogger

class DataOrderService : LifecycleService() {

    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null
    private var foregroundNotification: NotificationInfo.Result? = null

    /**
     * started gates both startBackgroundIsolate and releaseEngine; initialized is set once Dart
     * reports ready.
     */
    private val started = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)

    /**
     * -1 means no handle has been stored. Both handles are read on each call, not cached.
     */
    private fun getOnCreateHandle(): Long = getPreferences().getLong("onCreateHandle", -1L)
    private fun getDispatcherHandle(): Long = getPreferences().getLong("dispatcherHandle", -1L)
    private fun getPreferences(): SharedPreferences = getSharedPreferences("dataOrder-bg", Context.MODE_PRIVATE)

    private fun onInitialized() {
        AppLogger.info("onInitialized")
        initialized.set(true)

        // The handle travels as a one-element list. With no channel, nothing is sent.
        channel?.invokeMethod("callback", listOf(getOnCreateHandle()))
        AppLogger.info("called `callback` on $channel")
    }

    private fun startBackgroundIsolate() {
        AppLogger.info("Starting the background isolate, callback: ${getDispatcherHandle()}")

        // Flutter initialisation must complete before the bundle path is read and the engine is
        // built.
        FlutterMain.startInitialization(this)
        FlutterMain.ensureInitializationComplete(this, arrayOf("source=DataOrderService"))
        val bundlePath = FlutterMain.findAppBundlePath()
        val callbackInformation = FlutterCallbackInformation.lookupCallbackInformation(getDispatcherHandle())

        engine = FlutterEngine(this)
        // The final true attaches the engine to this service as a foreground service, tied to its
        // lifecycle.
        engine?.serviceControlSurface?.attachToService(this, lifecycle, true)

        AppLogger.info("Starting DataOrder Service...")
        if (engine != null) {
            val dartExecutor = engine?.dartExecutor!!
            // The handler is registered before the Dart callback runs, so the initialized call
            // from Dart can't arrive before it.
            channel = MethodChannel(dartExecutor, "plugins.meldevio.com/dataOrderIsolate/background").also {
                it.setMethodCallHandler { call, result ->
                    AppLogger.info("Received method call ${call.method}")
                    when (call.method) {
                        "DataOrderCallback.initialized" -> {
                            onInitialized()
                            result.success(null)
                        }
                        else -> {
                            // Any other method name gets an "unknown-command" error reply.
                            result.error("unknown-command", "Unknown command: ${call.method}", null)
                        }
                    }
                }
            }

            val callback = DartExecutor.DartCallback(this.assets, bundlePath, callbackInformation)
            AppLogger.info("Determined dart callback: $callback")
            dartExecutor.executeDartCallback(callback)
            AppLogger.info("Executed dart callback")
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        FlutterMain.ensureInitializationComplete(this, null)
        // getAndSet lets only the first onCreate with a stored handle start the isolate.
        if (getDispatcherHandle() != -1L && !started.getAndSet(true)) {
            startBackgroundIsolate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases only if a start happened, and clears the flag in the same step.
        if (started.getAndSet(false)) {
            releaseEngine()
        }
    }

    @SuppressLint("WrongConstant")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Only the value "start" brings the service to the foreground; any other or missing value
        // does nothing. START_NOT_STICKY keeps the system from recreating the service after it is
        // killed.
        when (intent?.getStringExtra("com.meldevio.plugins.com.meldevio.plugins.data_order_isolate.DataOrderService")) {
            "start" -> {
                setForeground(true, intent.getStringExtra("title"), intent.getStringExtra("subtitle"))
          }
        }
        return START_NOT_STICKY
    }

    private fun releaseEngine() {
        // The handler is cleared before the engine is destroyed, so no late call reaches the
        // service.
        channel?.setMethodCallHandler(null)
        channel = null
        engine?.destroy()
        engine = null
        started.set(false)
        initialized.set(false)
    }

    private fun setForeground(enabled: Boolean, title: String?, subtitle: String?) {
        if (enabled) {
            val channelID = NotificationFactory.notificationChannel(this, title)
            foregroundNotification = NotificationFactory.create(this, channelID, subtitle, null)
            // The notification is built for the channel that notificationChannel returns for the
            // title.
            startForeground(5751673, foregroundNotification!!.notification())
        } else {
            foregroundNotification = null
            stopForeground(true)
        }
    }

    companion object
}
