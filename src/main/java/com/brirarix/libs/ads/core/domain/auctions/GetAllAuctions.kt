package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository

class GetAllAuctions(
    private val auctionRepository: AuctionRepository
) {

    /**
     * The auctions stored, one per ad type.
     */
    operator fun invoke(): Array<Auction> = auctionRepository.all()
}
