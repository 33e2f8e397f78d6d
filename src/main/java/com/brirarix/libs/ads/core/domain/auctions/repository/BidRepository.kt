/*
 * Holds the latest bid per ad type in an in-memory cache with write-based expiry.
 */
package com.brirarix.libs.ads.core.domain.auctions.repository

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.Bid

import java.util.concurrent.TimeUnit

class BidRepository {

    private val bids: Cache<AdType, Bid>

    init {
        bids = CacheBuilder.newBuilder().expireAfterWrite(999, TimeUnit.HOURS).build()
    }

    fun set(adType: AdType, bid: Bid) = bids.put(adType, bid)

    fun get(adType: AdType) = bids.getIfPresent(adType)

    /**
     * A bid that has expired or was never set counts as absent, since get returns null in both
     * cases.
     */
    fun containsForAdType(adType: AdType) = get(adType) != null
}
