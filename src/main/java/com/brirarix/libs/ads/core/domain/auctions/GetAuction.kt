/*
 * Fetches the stored auction for one ad type from the repository, or null when it gives none.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository

class GetAuction(
    private val auctionRepository: AuctionRepository
) {

    operator fun invoke(adType: AdType): Auction? = auctionRepository.get(adType)
}
