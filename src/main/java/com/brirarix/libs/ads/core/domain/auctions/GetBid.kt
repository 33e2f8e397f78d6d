/*
 * Fetches the stored bid for one ad type from the bid repository, or null.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.repository.BidRepository

class GetBid(
        private val bidRepository: BidRepository
) {

    operator fun invoke(adType: AdType): Bid? = bidRepository.get(adType)
}
