/*
 * Bid lookup outcome without a bid, keeping only the auction id.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

class GetBidResponseWithNoBidAvailable(val auctionId: String) : GetBidResponse
