/*
 * Error response carrying one message string, mapped by Gson from key message.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.annotations.SerializedName

data class ExchangeResponseError(
    @SerializedName("message") val message: String
)
