/*
 * Bid holds one auction result for a placement and decides whether it may still be shown and which
 * real-time bidding provider serves it. Validity depends on age against the TTL and on shown, the
 * one mutable field, which callers set after display.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.RendererType
import com.brirarix.libs.ads.core.generic.GenericProvider

class Bid(
    val auctionId: String,
    val adType: AdType,
    val payload: String,
    val mediaType: String,
    val providerId: String,
    val placementId: String,
    val waterfallPosition: Int,
    val createdAt: Long,
    val impressionPayload: String,
    var shown: Boolean = false,
    val ttlInMillis: Long,
    val rendererType: RendererType,
    val bidId: String
) {
    fun toWaterfallDefinition(providerService: RealTimeBiddingProviderService) =
        RealTimeBiddingWaterfallDefinition(
            auctionId,
            providerId,
            adType,
            placementId,
            waterfallPosition,
            payload,
            mediaType,
            providerService,
            impressionPayload,
            bidId
        )

    /**
     * True for generic renderers without checking the map; a key mapped to null also counts, so
     * getRtbProviderFrom can still return null.
     */
    fun hasProviderIn(providers: Map<String, RealTimeBiddingProviderService?>): Boolean =
            rendererType.isGeneric || providers.containsKey(providerId)

    // Generic renderers are served by the generic provider instead of the bid's own provider
    fun getRtbProviderFrom(providers: Map<String, RealTimeBiddingProviderService?>): RealTimeBiddingProviderService? =
            if (rendererType.isGeneric) providers[GenericProvider.providerId]
            else providers[providerId]

    /**
     * Strict comparison: createdAt 1000 with ttl 500 is valid at 1499 but expired at 1500.
     */
    fun isValid(currentTimeInMillis: Long) = (currentTimeInMillis - createdAt) < ttlInMillis && !shown
}
