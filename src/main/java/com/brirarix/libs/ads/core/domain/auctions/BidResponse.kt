/*
 * Holds one exchange bid for an ad type, plus read-only aliases that give its fields the names
 * other code uses.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.RendererType

/**
 * The exchange's winning bid for one ad type. id is the auction id, mergePosition the position in
 * the waterfall, payloadType the media type of the payload ("mraid", "vast"...). ttlInMillis is kept
 * as the exchange sent it; "" means the configured expiration.
 */
data class BidResponse(
    val id: String,
    val mergePosition: Int,
    val adType: AdType,
    val payload: String,
    val payloadType: String,
    val providerId: String,
    val impressionPayload: String,
    val ttlInMillis: String,
    val rendererType: RendererType,
    val bidId: String
) {
    /**
     * auctionId, waterfallPosition and mediaType only read id, mergePosition and payloadType;
     * being body properties, they take no part in equals, toString or copy.
     */
    val auctionId get() = id
    val waterfallPosition get() = mergePosition
    val mediaType get() = payloadType
}
