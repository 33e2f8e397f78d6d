package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository

class GetAllAuctions(
    private val auctionRepository: AuctionRepository
) {

    /**
     * Elements may be null, since the repository returns Array<Auction?>.
     */
    operator fun invoke(): Array<Auction?> = auctionRepository.all()
}
