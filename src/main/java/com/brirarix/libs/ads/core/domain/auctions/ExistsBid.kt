/*
 * Wraps a repository lookup as a callable use case that answers whether any bid is stored for an
 * ad type.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.repository.BidRepository

/**
 * Called as existsBid(adType) through its operator invoke.
 */
class ExistsBid(
    private val bidRepository: BidRepository
) {

    /**
     * True when a bid is stored for this ad type, whether or not it is still valid or shown.
     */
    operator fun invoke(adType: AdType): Boolean = bidRepository.containsForAdType(adType)
}
