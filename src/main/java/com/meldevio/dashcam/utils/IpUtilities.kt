package com.meldevio.dashcam.utils

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration

import timber.log.Timber

/**
 * The IP utilities class.
 * Provides several functions needed for upgrade/connection
 */
internal object IpUtilities {
    /**
     * Returns the local IP address for the same network as the given address.
     *
     * @param target Address of the remote device
     * @param mask Network netmask
     * @return The IP address assigned to this device.
     */
    fun determineLocalIp(target: InetAddress, mask: String): String? {
        // Only interfaces that are up and not loopback are searched, and the first address
        // matching the target's network is returned.
        val nets = NetworkInterface.getNetworkInterfaces()
        while (nets.hasMoreElements()) {
            val netInterface = nets.nextElement()
            val isLoopback = netInterface.isLoopback
            val isUp = netInterface.isUp
            if (!isLoopback && isUp) {
                val inetEnum: Enumeration<InetAddress> = netInterface.inetAddresses
                while (inetEnum.hasMoreElements()) {
                    val iNetAddr = inetEnum.nextElement()
                    if (sameNetwork(target, iNetAddr, mask)) {
                        return iNetAddr.hostAddress
                    }
                }
            }
        }
        // Returns null when no address matches, so callers must handle a missing local IP.
        Timber.e("Could not determine the local IP address!")
        return null
    }

    /**
     * Checks if an IP address belongs to a certain network.
     *
     * @param ip1 IP address #1
     * @param ip2 IP address #2
     * @param mask Network netmask
     * @return true if ip1 and ip2 are on the same network
     */
    fun sameNetwork(ip1: InetAddress, ip2: InetAddress, mask: String): Boolean {
        val addr1Bytes = ip1.address
        val addr2Bytes = ip2.address
        // ip2 and the mask must have at least as many bytes as ip1, i.e. the same address family,
        // because the loop walks ip1's bytes.
        val maskBytes = InetAddress.getByName(mask).address
        for (i in addr1Bytes.indices) {
            val b1 = (addr1Bytes[i].toInt() and maskBytes[i].toInt()).toByte()
            val b2 = (addr2Bytes[i].toInt() and maskBytes[i].toInt()).toByte()
            if (b1 != b2) {
                return false
            }
        }
        return true
    }
}
