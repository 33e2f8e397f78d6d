/*
 * Gson-mapped winning bid, with each property bound to a snake_case JSON key through
 * @SerializedName.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.annotations.SerializedName

data class ExchangeWinningBidResponse(
  @SerializedName("id")
  val id: String,

  @SerializedName("provider_id")
  val providerId: String,

  @SerializedName("payload")
  val payload: ExchangePayloadResponse,

  @SerializedName("impression_payload")
  val impressionPayload: String,

  @SerializedName("keywords")
  val keywords: String,

  @SerializedName("renderer_type")
  val rendererType: String,

  @SerializedName("ttl_in_milliseconds")
  val ttlInMillis: String
)
