/*
 * Holds the latest auction per ad type in an in-memory cache.
 */
package com.brirarix.libs.ads.core.domain.auctions.repository

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.Auction

import java.util.concurrent.TimeUnit

class AuctionRepository {

    private val auctions: Cache<AdType, Auction>

    init {
        // Entries expire 999 hours after their last write, and after that get returns null as if
        // the auction was never set.
        auctions = CacheBuilder.newBuilder().expireAfterWrite(999, TimeUnit.HOURS).build()
    }

    /**
     * Returns an array copy of the auctions that have not expired.
     */
    fun all() = auctions.asMap().values.toTypedArray()

    fun get(adType: AdType) = auctions.getIfPresent(adType)

    fun set(adType: AdType, auction: Auction) = auctions.put(adType, auction)

}
