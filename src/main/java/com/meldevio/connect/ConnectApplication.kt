package com.meldevio.connect

import android.app.Application

import com.meldevio.dashcam.DashcamConnectionService
import com.meldevio.firmwareupdate.service.SyncService

import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterMain

/**
 * Starts Flutter's initialisation, and lets the background engines of DashcamConnectionService
 * and SyncService register the app's plugins.
 */
class ConnectApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlutterMain.startInitialization(this)
        val registrant = PluginRegistry.PluginRegistrantCallback { GeneratedPluginRegistrant.registerWith(it) }
        DashcamConnectionService.setPluginRegistrant(registrant)
        SyncService.setPluginRegistrantCallback(registrant)
    }
}
