/*
 * Bid lookup outcome carrying the BidResponse of an available bid.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.auctions.BidResponse

class GetBidResponseWithBidAvailable(val bidResponse: BidResponse) : GetBidResponse
