package com.meldevio.dashcam.connection.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import timber.log.Timber

/**
 * Wi-Fi helpers for joining the dashcam's access point: saved network configurations, and binding
 * the process to the dashcam's network so its sockets go there.
 */
object NetworkUtils {
    /**
     * The platform reports SSIDs in double quotes; returns the bare name. Other values are
     * returned as they are.
     */
    fun unquoteSsid(ssid: String?): String? =
        if (ssid != null && ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid.substring(1, ssid.length - 1)
        } else {
            ssid
        }

    private fun findConfigs(wifiManager: WifiManager, ssid: String): List<WifiConfiguration> =
        wifiManager.configuredNetworks.orEmpty().filter { unquoteSsid(it.SSID) == ssid }

    /**
     * Returns the network id of a saved configuration for the SSID, or adds one: WPA2 with the
     * password, or open when the password is empty. -1 when adding fails.
     */
    fun findOrAddConfig(wifiManager: WifiManager, ssid: String, password: String): Int {
        findConfigs(wifiManager, ssid).firstOrNull()?.let { return it.networkId }
        val config = WifiConfiguration()
        config.SSID = "\"$ssid\""
        if (password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            config.preSharedKey = "\"$password\""
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }
        return wifiManager.addNetwork(config)
    }

    /**
     * Enables the network, disabling the others, and connects to it.
     */
    fun enableAndConnectNetwork(wifiManager: WifiManager, netId: Int): Boolean =
        wifiManager.enableNetwork(netId, true) && wifiManager.reconnect()

    /**
     * Binds the process to the Wi-Fi network whose SSID matches, so new sockets use it even
     * though it has no internet access.
     */
    fun bindWifiNetwork(context: Context, ssid: String) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // As in SsidListeningNetworkCallback: the SSID is in the network's extra info or in the
        // current Wi-Fi connection info.
        val network = connectivityManager.allNetworks.firstOrNull { network ->
            val networkInfo = connectivityManager.getNetworkInfo(network)
            networkInfo?.type == ConnectivityManager.TYPE_WIFI &&
                    (unquoteSsid(networkInfo.extraInfo) == ssid ||
                            unquoteSsid(wifiManager.connectionInfo?.ssid) == ssid)
        }
        if (network == null) {
            Timber.w("No Wi-Fi network for $ssid to bind to.")
            return
        }
        Timber.d("Binding the process to $network ($ssid): ${connectivityManager.bindProcessToNetwork(network)}")
    }

    fun unbindWifiNetwork(context: Context) {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .bindProcessToNetwork(null)
    }

    /**
     * Removes every saved configuration for the SSID.
     */
    fun removeNetwork(wifiManager: WifiManager, ssid: String) {
        findConfigs(wifiManager, ssid).forEach { wifiManager.removeNetwork(it.networkId) }
    }
}
