package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType

/**
 * What a [RealTimeBiddingProviderService] needs to cache a bid: payload is the ad markup and
 * mediaType the exchange's payload type ("mraid", "vast"...).
 */
data class CacheBidParams(
    val adType: AdType,
    val placementId: String,
    val payload: String,
    val mediaType: String,
    val bidId: String
)
