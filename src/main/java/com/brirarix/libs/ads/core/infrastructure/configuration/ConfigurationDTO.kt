/*
 * Holds two Gson-mapped types, UnityAds and Vungle, each reading a nullable app_id.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class UnityAds(@SerializedName("app_id") val appId: String?)

data class Vungle(@SerializedName("app_id") val appId: String?)
