package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.RendererType
import com.brirarix.libs.ads.core.domain.auctions.BidResponse

/**
 * Flattens the winning real-time bid and the waterfall merge position into a BidResponse, going
 * through MergeResponse. adType is supplied by the caller. Any exception thrown here fails the
 * requestBid Single.
 */
internal fun createBidResponse(
    adType: AdType,
    exchangeAuctionResponse: ExchangeAuctionResponse
): BidResponse {
    val merged = MergeResponse(
        mergePosition = exchangeAuctionResponse.waterfallMergePosition,
        bidResponse = MergeResponseBid(
            id = exchangeAuctionResponse.realTimeBidding.id,
            providerId = exchangeAuctionResponse.realTimeBidding.winningBid.providerId,
            impressionPayload = exchangeAuctionResponse.realTimeBidding.winningBid.impressionPayload,
            keyword = exchangeAuctionResponse.realTimeBidding.winningBid.keywords,
            payload = MergeResponsePayload(
                exchangeAuctionResponse.realTimeBidding.winningBid.payload.type,
                exchangeAuctionResponse.realTimeBidding.winningBid.payload.content
            ),
            ttlInMillis = exchangeAuctionResponse.realTimeBidding.winningBid.ttlInMillis,
            rendererType = RendererType.from(exchangeAuctionResponse.realTimeBidding.winningBid.rendererType),
            bidId = exchangeAuctionResponse.realTimeBidding.winningBid.id
        )
    )
    // id is the real-time bidding id and bidId is the winning bid's own id. Both are kept as
    // separate fields.
    return BidResponse(
        id = merged.bidResponse.id,
        mergePosition = merged.mergePosition,
        adType = adType,
        payload = merged.bidResponse.payload.content,
        payloadType = merged.bidResponse.payload.type,
        providerId = merged.bidResponse.providerId,
        impressionPayload = merged.bidResponse.impressionPayload,
        ttlInMillis = merged.bidResponse.ttlInMillis,
        rendererType = merged.bidResponse.rendererType,
        bidId = merged.bidResponse.bidId
    )
}
