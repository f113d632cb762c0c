/*
 * Logs each network callback it receives, with the network and its details, under the "RNC:"
 * prefix. It changes no state and only helps trace what the system reports for a network request.
 */
package com.meldevio.dashcam.connection.wifi

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import timber.log.Timber

class DebugPrintingNetworkCallback : ConnectivityManager.NetworkCallback() {

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        Timber.d("RNC: onCapabilitiesChanged: $networkCapabilities")
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("RNC: onLost: $network")
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        Timber.d("RNC: onLinkPropertiesChanged: $network, $linkProperties")
    }

    override fun onUnavailable() {
        super.onUnavailable()
        Timber.d("RNC: onUnavailable")
    }

    /**
     * maxMsToLive is how long the system expects to keep the network before it is lost.
     */
    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        Timber.d("RNC: onLosing: $network, $maxMsToLive")
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Timber.d("RNC: onAvailable: $network")
    }

}
