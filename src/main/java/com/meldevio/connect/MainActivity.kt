/*
 * Bridges the Flutter method channel "com.meldevio.connect/app" to native work. Dart calls are
 * checked in onMethodCall, run one at a time on a single background thread, and answered on the
 * main thread through mainThreadHandler. A share builds a chooser whose extra initial intent
 * targets SharingActivity. When SharingActivity sends its local broadcast, the sharing receiver
 * turns the Uris into paths and calls "sharing.requested" on the same channel. Both receivers are
 * registered in onCreate after the channel is set, and onDestroy removes them and shuts down the
 * executor.
 */
package com.meldevio.connect

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.concurrent.Executors

import com.meldevio.connect.share.SharingHelper

import uk.co.nextbase.camviewer.metadataextractor.JNIMetadataExtractor

import timber.log.Timber

class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {
    private lateinit var channel : MethodChannel
    /**
     * A single thread means extraction and share jobs run one after another in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, normally
     * the main thread, and every channel result is posted through it. The JvmName annotation
     * exposes the getter to Java as getMainHandler.
     */
    @get:JvmName("getMainHandler")
    val mainThreadHandler = Handler()

    private val receiver = HprofRequestReceiver()

    /**
     * Joins the path of every Uri in EXTRA_URIS into one comma-separated string, for example
     * "/a.mp4,/b.jpg". Entries that are not Uris and Uris without a path are skipped, and a
     * missing array sends an empty string.
     */
    private val sharingRequestReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val uris = intent.getParcelableArrayExtra(SharingActivity.EXTRA_URIS)
            val paths = mutableListOf<String>()
            Timber.d("received a request to save files: $uris")
            uris?.forEach {
                if (it is Uri) {
                    it.path?.let { p -> paths.add(p) }
                }
            }
            Timber.d("the uri strings: $paths")
            channel.invokeMethod("sharing.requested", paths.joinToString(","))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Plugins are registered before this activity's own channel is created on flutterView.
        GeneratedPluginRegistrant.registerWith(this)
        channel = MethodChannel(flutterView, "com.meldevio.connect/app")
        channel.setMethodCallHandler(this)
        // The hprof receiver is registered with the system, while the sharing receiver below uses
        // LocalBroadcastManager, so only broadcasts from inside this process reach it.
        registerReceiver(receiver, IntentFilter().apply{
            addAction("com.meldevio.connect.hprof")
        })
        // This is registered after the channel is assigned, so sharingRequestReceiver can safely
        // use the lateinit channel.
        LocalBroadcastManager.getInstance(this).registerReceiver(sharingRequestReceiver, IntentFilter(SharingActivity.SHARING_ACTION))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sharingRequestReceiver)
        unregisterReceiver(receiver)
        // shutdown lets queued jobs finish but accepts no new ones.
        executor.shutdown()
    }

    /**
     * Bad arguments are answered at once with an error or false, while valid requests are answered
     * later from the executor.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "file.extractMetadata" -> {
                // A null or empty path gets an error whose code is the method name.
                val filePath = call.arguments as String?
                if (filePath.isNullOrEmpty()) {
                    result.error(call.method, "", null)
                } else {
                    handleExtractMetadata(filePath, result)
                }
            }
            "files.share" -> {
                // A missing "files" argument gets an error that echoes the raw arguments back. An
                // empty list gets success(false) and no chooser is opened.
                val filesToShare = call.argument<ArrayList<*>>("files")
                if (filesToShare == null) {
                    result.error(call.method, "invalid arguments", call.arguments)
                } else {
                    if (filesToShare.size == 0) {
                        result.success(false)
                    } else {
                        handleFilesShare(filesToShare, result)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun handleFilesShare(files: ArrayList<*>, result: MethodChannel.Result) {
        executor.submit(Runnable {
            try {
                // Entries that are not Strings are dropped without notice.
                val paths = files.mapNotNull {
                    if (it is String) {
                        it
                    } else {
                        null
                    }
                }.toMutableList()

                Timber.d("Paths that will be shared: $paths")

                // the intent offered to every app in the chooser
                val originalIntent = SharingHelper.generateSharingIntent(
                    this,
                    paths
                )
                // SharingActivity is added to the chooser as an extra initial intent
                val targetedIntents = mutableListOf<Parcelable>()
                // the targeted intent
                val targetedIntent = Intent().setComponent(
                    ComponentName(
                        this,
                        SharingActivity::class.java
                    )
                )

                // This is the same share as originalIntent, but pinned to SharingActivity through
                // its component.
                targetedIntents.add(
                    SharingHelper.generateSharingIntent(
                        this,
                        paths,
                        intent = targetedIntent
                    )
                )

                val initialIntents = targetedIntents.toTypedArray()

                val intent = Intent.createChooser(originalIntent, "Share Files")
                // EXTRA_INITIAL_INTENTS puts the SharingActivity entry in the chooser alongside
                // the normal share targets.
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
                startActivity(intent)
                // true only means the chooser was started, not that the user shared anything.
                mainThreadHandler.post{
                    result.success(true)
                }
            } catch (e: Throwable) {
                // Any Throwable is answered as success(false), so Dart sees the same result as for
                // an empty list.
                Timber.e(e, "while preparing the share")
                mainThreadHandler.post {
                    result.success(false)
                }
            }
        })
    }

    private fun handleExtractMetadata(path: String, result: MethodChannel.Result) {
        executor.submit(Runnable {
            // The extraction runs on the executor thread, off the main thread.
            val extractor = JNIMetadataExtractor()
            val metadata = extractor.extractMetadata(path)

            mainThreadHandler.post {
                // A null result maps to the error code "Metadata" with the message "failed".
                // Otherwise the value is passed to Dart unchanged.
                if (metadata == null) {
                    result.error("Metadata", "failed", null)
                } else {
                    result.success(metadata)
                }
            }
        })
    }
}
