/*
 * Bidding response with an id and the winning bid, which Gson reads from winning_bid.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.annotations.SerializedName

data class ExchangeRealTimeBiddingResponse(
    @SerializedName("id") val id: String,
    @SerializedName("winning_bid") val winningBid: ExchangeWinningBidResponse
)
