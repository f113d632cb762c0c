/*
 * Turns Wi-Fi P2P state and device status codes into readable labels for logs, and keeps unknown
 * codes visible by putting the raw number in the label.
 */
package com.meldevio.dashcam.connection.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager

fun mapP2pState(state: Int): String {
    when (state) {
        WifiP2pManager.WIFI_P2P_STATE_ENABLED -> return "ON"
        WifiP2pManager.WIFI_P2P_STATE_DISABLED -> return "OFF"
        else -> return "UNKNOWN ($state)"
    }
}

/**
 * An unknown status gives, for example, "UNKNOWN: 7", while the state mapper formats it as
 * "UNKNOWN (7)".
 */
fun mapP2pDeviceStatus(status: Int): String {
    when (status) {
        WifiP2pDevice.AVAILABLE -> return "AVAILABLE"
        WifiP2pDevice.CONNECTED -> return "CONNECTED"
        WifiP2pDevice.FAILED -> return "FAILED"
        WifiP2pDevice.INVITED -> return "INVITED"
        WifiP2pDevice.UNAVAILABLE -> return "UNAVAILABLE"
        else -> return "UNKNOWN: $status"
    }
}
