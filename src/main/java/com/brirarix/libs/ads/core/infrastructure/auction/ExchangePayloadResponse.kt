/*
 * Gson-mapped payload: a type label and its content, both read as strings.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.annotations.SerializedName

data class ExchangePayloadResponse(
    @SerializedName("type") val type: String,
    @SerializedName("content") val content: String
)
