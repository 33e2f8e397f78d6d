/*
 * Same shape as Applovin: Gson maps JSON "key", null if absent.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ApplovinMediation(
        @SerializedName("key") val key: String?
)
