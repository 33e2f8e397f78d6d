/*
 * Keeps one auction routine per ad type in a plain map, keyed by the ad type of the routine's
 * cache context.
 */
package com.brirarix.libs.ads.core.domain.auctions.repository

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.AuctionRoutine

class AuctionRoutinesRepository {
    private val auctionRoutines: MutableMap<AdType, AuctionRoutine> = mutableMapOf()

    fun put(routine: AuctionRoutine) {
        val adType = routine.cacheContext.adType
        auctionRoutines[adType] = routine
    }

    fun get(adType: AdType): AuctionRoutine? {
        return auctionRoutines[adType]
    }

    fun getOrError(adType: AdType): AuctionRoutine {
        // Unlike get, this throws a Throwable when no routine is stored instead of returning null.
        return auctionRoutines[adType] ?: throw Throwable("AuctionRoutine not found")
    }
}
