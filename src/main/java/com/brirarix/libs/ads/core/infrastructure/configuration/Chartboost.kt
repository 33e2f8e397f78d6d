/*
 * Gson maps the app_id and signature JSON keys; each stays null when absent.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Chartboost(@SerializedName("app_id") val appId: String?,
                      @SerializedName("signature") val signature: String?) {}
