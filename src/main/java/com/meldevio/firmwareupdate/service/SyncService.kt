/*
 * Runs a service that hosts a headless Flutter engine and forwards work to it. On Android O and
 * later, onCreate first shows a foreground notification. startFlutterLink then runs the Dart entry
 * point named by the handle FirmwareUpdatePlugin saved and binds backgroundChannel to that engine.
 * Each onStartCommand turns the intent's callback handle into a one-item list, which is queued
 * until Dart calls "FirmwareUpdateService.initialized" and sent at once after that. Dart then
 * drives the notification's progress and ends the service with "FirmwareUpdateService.stop". The
 * companion AtomicBoolean is both the started flag and the lock around the queue and the engine
 * setup.
 */
package com.meldevio.firmwareupdate.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.meldevio.firmwareupdate.FirmwareUpdatePlugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import io.flutter.view.FlutterMain
import io.flutter.view.FlutterNativeView
import io.flutter.view.FlutterRunArguments

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

class SyncService: Service(), MethodChannel.MethodCallHandler {
    /**
     * Pending work, one list per start request holding a Long callback handle; filled only while
     * sServiceStarted is false and drained in first-in, first-out order.
     */
    private val queue = ArrayDeque<List<Any>>()
    companion object {
        private const val TAG = "TSS"
        // Must be set through setPluginRegistrantCallback before the service is created, since
        // startFlutterLink uses it to register plugins on the background engine; reading it while
        // unset throws UninitializedPropertyAccessException.
        private lateinit var sPluginRegistrantCallback: PluginRegistry.PluginRegistrantCallback
        // Shared by every instance of the service; stays false until Dart reports it is ready and
        // is reset in onDestroy.
        private val sServiceStarted = AtomicBoolean(false)

        const val CHANNEL_ID = "mynexbase_firmwareupdate_plugin_channel"
        const val NOTIFICATION_ID = 1

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            // Copies the caller's extras, such as CALLBACK_HANDLE_KEY, which onStartCommand reads,
            // into an explicit intent for this service; on O and later, startForegroundService
            // obliges onCreate to call startForeground.
            val intent = Intent(context, SyncService::class.java)
            intent.putExtras(work)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        @JvmStatic
        fun setPluginRegistrantCallback(callback: PluginRegistry.PluginRegistrantCallback) {
            sPluginRegistrantCallback = callback
        }
    }

    private var context: Context? = null
    private var sBackgroundFlutterView: FlutterNativeView? = null

    override fun onBind(intent: Intent?): IBinder? {
        // Returns a bare Binder with no interface; work arrives through onStartCommand and the
        // method channel instead.
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Creating service...")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(CHANNEL_ID, "MeldeVio Firmware Update", NotificationManager.IMPORTANCE_LOW)
            notificationChannel.enableLights(true)
            notificationChannel.setDescription("Firmware Update Notifications will appear here.")
            notificationManager.createNotificationChannel(notificationChannel)
            // enqueueWork starts the service with startForegroundService, so it must go to the
            // foreground at once; Dart's progress updates replace this notification.
            startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(applicationInfo.icon)
                .build())
        }
        // The Flutter loader has to be initialized before startFlutterLink looks up the bundle
        // path and runs the engine.
        FlutterMain.ensureInitializationComplete(applicationContext, null)
        startFlutterLink(this)
        Log.d(TAG, "Service created, method channel is set.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared flag makes later work queue again until the next engine signals that
        // it is ready.
        synchronized(sServiceStarted) {
            sServiceStarted.set(false)
        }
        sBackgroundFlutterView?.destroy()
        Log.d(TAG, "Service is being destroyed...")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Get the requested application code to run. A sticky restart after the process was
        // killed brings no intent and so no work.
        val callbackHandle = intent?.getLongExtra(FirmwareUpdatePlugin.CALLBACK_HANDLE_KEY, 0) ?: return START_STICKY
        // A missing extra gives handle 0, which is still queued or sent.
        val workData = listOf(callbackHandle)
        synchronized(sServiceStarted) {
            if (!sServiceStarted.get()) {
                // Service has not started yet. Queue this work and wait for the
                // 'FirmwareUpdateService.initialized' signal from Dart land.
                queue.add(workData)
            } else {
                // Service already started. Just dispatch the data to Dart land.
                // The list holds a long value which is a reference to the callback function in
                // Dart land.
                backgroundChannel.invokeMethod("", workData)
            }
        }
        return START_STICKY
    }

    private lateinit var backgroundChannel: MethodChannel

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "Got a call from someone: ${call.method}")
        when(call.method) {
            "FirmwareUpdateService.initialized" -> synchronized(sServiceStarted) {
                Log.d(TAG, "service is now initialized fully: Queue Size: ${queue.size}")
                // The queue is drained before the flag is set, under the same lock onStartCommand
                // takes, so queued work reaches Dart ahead of any newer request; taking the same
                // monitor a second time succeeds because JVM monitors are reentrant.
                synchronized(sServiceStarted) {
                    while (!queue.isEmpty()) {
                        backgroundChannel.invokeMethod("", queue.remove())
                    }
                    sServiceStarted.set(true)
                }
            }

            "FirmwareUpdateService.updateProgress" -> {
                val title: String? = call.argument("title")
                val progress: Int? = call.argument("progress")
                // With progress 40, setProgress(100, 40, false) draws a bar 40% full, and
                // startForeground with the same NOTIFICATION_ID replaces the current notification;
                // a null progress leaves the notification unchanged.
                if (progress != null) {
                    startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setSmallIcon(applicationInfo.icon)
                        .setProgress(100, progress, false)
                        .build())
                }
            }

            "FirmwareUpdateService.stop" -> {
                Log.d(TAG, "We are done.")
                // stopSelf leads to onDestroy, which resets the started flag and destroys the
                // background engine.
                stopSelf()
            }
        }
        // Every call, including unknown method names, is answered with true.
        result.success(true)
    }

    private fun startFlutterLink(context: Context) {
        this.context = context
        synchronized(sServiceStarted) {
            // The engine is built once per service instance, and onDestroy tears it down.
            if (sBackgroundFlutterView == null) {
                // The handle defaults to 0 when "init" never ran; a handle that resolves to no
                // callback stops the service.
                val callbackHandle: Long = context
                        .getSharedPreferences(FirmwareUpdatePlugin.PREFS, Context.MODE_PRIVATE)
                        .getLong(FirmwareUpdatePlugin.CALLBACK_DISPATCHER_HANDLE_KEY, 0)

                val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
                if (callbackInfo == null) {
                    Log.e(TAG, "can not find callback")
                    stopSelf()
                    return
                }

                // The second argument marks this as a background view with no UI.
                sBackgroundFlutterView = FlutterNativeView(this, true)
                val registry = sBackgroundFlutterView!!.pluginRegistry
                sPluginRegistrantCallback.registerWith(registry)
                // The engine runs the dispatcher function, found by the name and library path
                // behind the saved handle, rather than the app's main entry point.
                val flutterRunArgs = FlutterRunArguments()
                flutterRunArgs.bundlePath = FlutterMain.findAppBundlePath(this)
                flutterRunArgs.entrypoint = callbackInfo.callbackName
                flutterRunArgs.libraryPath = callbackInfo.callbackLibraryPath
                sBackgroundFlutterView!!.runFromBundle(flutterRunArgs)
            }
        }

        // The channel uses the background engine's messenger, so invokeMethod in onStartCommand
        // reaches the headless isolate, and that isolate's calls come back to onMethodCall.
        backgroundChannel = MethodChannel(sBackgroundFlutterView!!, "plugins.meldevio.com/firmware_update/background")
        backgroundChannel.setMethodCallHandler(this)
    }


}
