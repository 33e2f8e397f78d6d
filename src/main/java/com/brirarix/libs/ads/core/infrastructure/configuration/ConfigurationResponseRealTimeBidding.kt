/*
 * Gson fills this class from the real-time bidding block of a configuration response, binding each
 * property to its JSON key.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable, so a key missing from the JSON leaves that property null.
 */
data class ConfigurationResponseRealTimeBidding(
    @SerializedName("status")
    val status: String?,
    @SerializedName("exchange_host")
    val exchangeHost: String?,
    @SerializedName("auction_expiration_in_milliseconds")
    val auctionExpirationInMilliseconds: Int?,
    @SerializedName("tls")
    val tls: String?,
    @SerializedName("providers")
    val providers: List<ConfigurationRealTimeBiddingProvider>?,
    @SerializedName("render")
    val render: CofigurationRender?,
    @SerializedName("auction_max_retry_attempts")
    val auctionMaxRetryAttempts: Long?
)
