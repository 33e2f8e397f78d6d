/*
 * Parsed exchange auction reply, holding the waterfall merge position and the real-time bidding
 * result, both read from snake_case JSON keys.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.annotations.SerializedName

internal data class ExchangeAuctionResponse(
    @SerializedName("waterfall_merge_position") val waterfallMergePosition: Int,
    @SerializedName("real_time_bidding") val realTimeBidding: ExchangeRealTimeBiddingResponse
)
