/*
 * Abstracts a yes-or-no check of whether the network can be reached right now.
 */
package com.brirarix.libs.ads.core.domain

interface InternetConnectionService {
    fun isNetworkAvailable(): Boolean
}
