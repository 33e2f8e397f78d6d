/*
 * Reports whether the device has a connected network by asking for the active network's info on
 * every call.
 */
package com.brirarix.libs.ads.core.infrastructure

import android.content.Context
import android.net.ConnectivityManager
import com.brirarix.libs.ads.core.domain.InternetConnectionService

/**
 * For devices below API 23: asks the connectivity manager for the active network on each call.
 */
class InternetConnectionServiceWithWatermark(context: Context) : InternetConnectionService {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * With no active network the info is null, and null is not equal to true, so the result is
     * false.
     */
    @Suppress("DEPRECATION")
    override fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
