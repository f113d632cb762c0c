/*
 * Tracks the SSID of the current Wi-Fi network in a BehaviorSubject. The value is seeded by
 * scanning all networks at construction, set when a network becomes available, and cleared when
 * any network is losing or lost. When the network whose handle is stored goes away on Android M or
 * later, the process is also unbound from it. Subscribers get the latest value at once, and empty
 * means no known SSID.
 */
package com.meldevio.dashcam.connection.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.annimon.stream.Optional
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

class SsidListeningNetworkCallback(context: Context) : ConnectivityManager.NetworkCallback() {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Handle of the network the process is bound to, kept as text: on M and later it is read as a
     * number, before M it is compared with the network's string form.
     */
    private var connectedNetworkHandle: String? = null
    /**
     * Declared after both managers because this initializer calls currentSsid(), which uses them
     * during construction.
     */
    private val currentSsid = BehaviorSubject.createDefault(currentSsid())
    fun ssidChanges(): BehaviorSubject<Optional<String>> {
        return currentSsid
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        val networkInfo = connectivityManager.getNetworkInfo(network)
        var newSsid: String? = null
        if (networkInfo?.extraInfo != null) {
            newSsid = NetworkUtils.unquoteSsid(networkInfo.extraInfo)
        }
        // On Android P and later the extra info may not carry the SSID, so fall back to the wifi connection info.
        if (networkInfo?.state == NetworkInfo.State.CONNECTED &&
            networkInfo.type == ConnectivityManager.TYPE_WIFI &&
            newSsid == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ) {
            wifiManager.connectionInfo?.let {
                newSsid = NetworkUtils.unquoteSsid(it.ssid)
            }
        }

        // Emits even when no SSID was found, so an available network without one resets the value
        // to empty.
        currentSsid.onNext(Optional.ofNullable(newSsid))
    }

    fun currentSsid(): Optional<String> {

        // Returns on the first Wi-Fi network in the list, and the SSID comes from the Wi-Fi
        // manager's current connection, not from that network itself.
        connectivityManager.allNetworks.forEach { network ->
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if (networkInfo?.type == ConnectivityManager.TYPE_WIFI) {
                return wifiManager.connectionInfo.let {
                    return@let Optional.ofNullable(NetworkUtils.unquoteSsid(it.ssid))
                }
            }
        }
        return Optional.empty<String>()
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        Timber.d("onLosing: %s", network)
        maybeReleaseProcess(network)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("onLost: %s", network)
        maybeReleaseProcess(network)
        currentSsid.onNext(Optional.empty())
    }

    override fun onUnavailable() {
        super.onUnavailable()
        Timber.d("unUnavailable")
    }

    /**
     * When losing or having lost a network, check whether it is the network we are connected to
     * and, if so, unbind the process from it and forget the handle.
     */
    private fun maybeReleaseProcess(network: Network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectedNetworkHandleLocal = connectedNetworkHandle
            if (connectedNetworkHandleLocal != null &&
                network.networkHandle == connectedNetworkHandleLocal.toLong()
            ) {
                Timber.d("disconnect the network completely")
                connectivityManager.bindProcessToNetwork(null)
                connectedNetworkHandle = null
            }
        }
        else {
            val connectedNetworkHandleLocal = connectedNetworkHandle
            connectedNetworkHandleLocal?.let {
                if (it.equals(network.toString(), ignoreCase = true)) {
                    Timber.d("pre-M: Disconnect the network")
                    connectedNetworkHandle = null
                }
            }
        }
        // Runs for every losing or lost network, matched or not, so the SSID clears as soon as any
        // network starts to go.
        currentSsid.onNext(Optional.empty())
    }
}
