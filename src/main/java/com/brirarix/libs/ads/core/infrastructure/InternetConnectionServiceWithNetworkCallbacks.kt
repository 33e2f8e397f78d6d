/*
 * Tracks whether an internet-capable network is up, and callers poll the result through
 * isNetworkAvailable. Construction registers a network callback and seeds the flag from the active
 * network. After that, the callback keeps a list of available networks and recomputes the shared
 * flag on every gain or loss.
 */
package com.brirarix.libs.ads.core.infrastructure

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.brirarix.libs.ads.core.domain.InternetConnectionService

@RequiresApi(Build.VERSION_CODES.M)
class InternetConnectionServiceWithNetworkCallbacks(context: Context) : InternetConnectionService {

  private var isConnected = false
  private lateinit var connectivityManager: ConnectivityManager

  /**
   * Only networks with internet capability on a cellular, Wi-Fi, Ethernet or VPN transport are
   * reported to the callback.
   */
  private val networkRequest = NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
          .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
          .build()

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {

    private val activeNetworks = mutableListOf<Network>()

    override fun onAvailable(network: Network) {
      super.onAvailable(network)
      // Matching on network handles means a repeated onAvailable for the same network still leaves
      // a single entry.
      val exists = activeNetworks.any { it.networkHandle == network.networkHandle }
      if (!exists) {
        activeNetworks.add(network)
      }
      updateConnectionStatus()
    }

    override fun onLost(network: Network) {
      super.onLost(network)
      activeNetworks.removeAll { it == network }
      updateConnectionStatus()
    }

    // The flag turns true at the first listed network that passes isConnected, and false when none
    // does, which includes an empty list.
    private fun updateConnectionStatus() {
      for (network in activeNetworks) {
        if (isConnected(network)) {
          isConnected = true
          return
        }
      }
      this@InternetConnectionServiceWithNetworkCallbacks.isConnected = false
    }
  }

  // Runs after the request and callback above have been initialized.
  init {
    connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    networkRequest.also {
      connectivityManager.registerNetworkCallback(it, networkCallback)
    }
    // Registering before this read lets later changes still reach the callback. With no active
    // network, the flag stays false.
    connectivityManager.activeNetwork?.also {
      isConnected = isConnected(it)
    }
  }

  override fun isNetworkAvailable(): Boolean = isConnected

  /**
   * Returns false when the capabilities are null. Otherwise it returns true if the network has the
   * internet capability or any one of the four transports.
   */
  private fun isConnected(network: Network): Boolean {
    return connectivityManager.getNetworkCapabilities(network)?.run {
      val internet = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      val wifi = hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
      val cellular = hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
      val ethernet = hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
      val vpn = hasTransport(NetworkCapabilities.TRANSPORT_VPN)
      internet || wifi || cellular || ethernet || vpn
    } == true
  }
}
