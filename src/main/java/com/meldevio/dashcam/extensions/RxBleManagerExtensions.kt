/*
 * Creates the app's shared BLE manager with bonding fixes and logging turned off, choosing the key
 * by package name. The shutdown call later stops the manager only if this code created it.
 */
package com.meldevio.dashcam.extensions

import android.content.Context
import com.cyritro.sweetblue.LogOptions
import com.cyritro.sweetblue.rx.RxBleManager
import com.cyritro.sweetblue.rx.RxBleManagerConfig

/**
 * Process-wide flag. The create call sets it, and shutdown clears it before stopping the manager,
 * so a second shutdown call does nothing.
 */
private var createdManager = false

fun nextbaseRxBleManager(applicationContext: Context): RxBleManager {

    val config = RxBleManagerConfig()
    config.autoBondFixes = false
    config.loggingOptions = LogOptions.OFF

    if (applicationContext.packageName == "com.meldevio.connect") {
        RxBleManager.createInstance(
            applicationContext,
            config,
            "YOUR_SWEETBLUE_API_KEY_CONNECT"
        )
    }
    else {
        RxBleManager.createInstance(
            applicationContext,
            config,
            "YOUR_SWEETBLUE_API_KEY_DEFAULT"
        )
    }
    // Set after createInstance; the manager returned comes from get(), not from that call.
    createdManager = true
    return RxBleManager.get(applicationContext)
}

fun shutdownNextbaseRxBleManager(applicationContext: Context) {
    if (createdManager) {
        createdManager = false
        RxBleManager.get(applicationContext).shutdown()
    }
}
