/*
 * Looks up the ConnectivityManager once, at construction, and classifies the active network on
 * every read of connectionType.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells how the device is connected, from the active network.
 */
class ReachabilityService(context: Context) {

    /**
     * If the system service is null, this cast throws during construction.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    val connectionType: DeviceConnectionType
        get() {
            // Reading activeNetworkInfo needs the ACCESS_NETWORK_STATE permission.
            val network = connectivityManager.activeNetworkInfo
            // An absent or disconnected network is checked first. Any other transport, such as
            // Bluetooth or VPN, also falls to InvalidConnectionType.
            return when {
                network == null || !network.isConnected -> DeviceConnectionType.InvalidConnectionType
                network.type == ConnectivityManager.TYPE_WIFI -> DeviceConnectionType.WifiConnectionType
                network.type == ConnectivityManager.TYPE_ETHERNET -> DeviceConnectionType.EthernetConnectionType
                network.type == ConnectivityManager.TYPE_MOBILE -> DeviceConnectionType.CellularConnectionType
                else -> DeviceConnectionType.InvalidConnectionType
            }
        }
}
