/*
 * Holds real-time bidding settings and answers whether placements exist for a provider id or for
 * an ad type across all providers.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants

data class RealTimeBiddingConfiguration(
    val status: AdsStatus,
    val exchangeHost: String,
    val auctionExpirationInMilliseconds: Int,
    val tls: String,
    val render: RenderConfiguration,
    val rtbProviders: List<RtbAdProvider>,
    val auctionMaxRetryAttempts: Long = Constants.DEFAULT_AUCTION_MAX_RETRY_ATTEMPTS
) {
    /**
     * Any matching provider entry with placements is enough; an unknown id gives false.
     */
    fun hasPlacements(providerId: String): Boolean {
        return rtbProviders.any { it.id == providerId && it.adPlacements.isNotEmpty() }
    }

    /**
     * Searches every provider's placements; an empty provider list gives false.
     */
    fun hasPlacements(adType: AdType): Boolean {
        return rtbProviders.any { provider ->
            provider.adPlacements.any { placement ->
                placement.mediaType == adType
            }
        }
    }
}
