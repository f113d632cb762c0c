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
import java.net.Socket

abstract class WifiBasedBridge(private val context: Context) : AbstractConnectedDashcamService(context) {
    private val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    var socket: Socket? = null
    var commandOutputStream: OutputStream? = null
    var commandInputStream: InputStream? = null

    /**
     * Emits on every wifi state broadcast, reading the enabled flag from WifiManager rather than
     * from the intent extras, so each value reflects the state at emission time.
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
