package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.providers.AdCacheResult

/**
 * Model representing the transaction for a cacheAd request which helps to identify AdCacheResult,
 * among other things, with the corresponding cache request.
 *
 * It also holds the time it took to get a result from the request.
 */
data class CacheAdTransaction(
        val id: String,
        val waterfallDefinitionInformation: WaterfallDefinitionInformation,
        val duration: Long = 0,
        val adCacheResult: AdCacheResult? = null,
        val configuredTimeout: Int,
        val auctionRoutineId: String? = null
) {
    /**
     * placementId and providerId are read once at construction. Each commit copy takes them from
     * the same definition.
     */
    val placementId = waterfallDefinitionInformation.definition.placementId

    val providerId = waterfallDefinitionInformation.definition.providerId

    /**
     * Returns a new transaction with the result and duration. The receiver is left unchanged, and
     * all other fields carry over.
     */
    fun commit(adCacheResult: AdCacheResult, duration: Long) = CacheAdTransaction(
            id = id,
            waterfallDefinitionInformation = waterfallDefinitionInformation,
            duration = duration,
            adCacheResult = adCacheResult,
            configuredTimeout = configuredTimeout,
            auctionRoutineId = auctionRoutineId
    )
}
