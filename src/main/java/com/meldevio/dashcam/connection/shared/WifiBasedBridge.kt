/*
 * Base for camera services that talk over Wi-Fi. It holds the command socket and its two streams,
 * resolves the camera's address and port from system properties, and turns Wi-Fi state broadcasts
 * into a stream of enabled or disabled values.
 */
package com.meldevio.dashcam.connection.shared

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.github.karczews.rxbroadcastreceiver.RxBroadcastReceivers
import com.meldevio.dashcam.connection.AbstractConnectedDashcamService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket

abstract class WifiBasedBridge(private val context: Context) : AbstractConnectedDashcamService(context) {
    private val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Public and mutable; nothing here opens or closes them, so whatever code connects must set
     * the socket and both streams.
     */
    var socket: Socket? = null
    var commandOutputStream: OutputStream? = null
    var commandInputStream: InputStream? = null

    companion object {
        // The camera's address and command port; the settings dashcam.wifi.address and
        // dashcam.wifi.port point both the Wi-Fi and the Wi-Fi Direct bridge at another peer.
        fun cameraAddress(): InetAddress =
            Inet4Address.getByName(System.getProperty("dashcam.wifi.address", "192.168.42.1"))

        /**
         * When the property is unset this gives 7878; a non-numeric value makes toInt throw
         * NumberFormatException.
         */
        fun cameraPort() = System.getProperty("dashcam.wifi.port", "7878").toInt()
    }

    /**
     * Each Wi-Fi state broadcast maps to the current isWifiEnabled value, so the same value can
     * arrive several times in a row; the receiver is registered on the main thread.
     */
    protected fun observeWifiEnabledStatus(): Observable<Boolean> {
        return RxBroadcastReceivers.fromIntentFilter(
            context,
            IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        )
            .subscribeOn(AndroidSchedulers.mainThread())
            .map { wifiManager.isWifiEnabled }
    }
}
