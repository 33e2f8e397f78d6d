/*
 * Immutable record of one auction run. Each update method returns a copy with the failing
 * providers, the retry count or the cache context changed, and leaves the original untouched.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

data class AuctionRoutine(
    val id: String,
    val source: CacheExecutionSource,
    val cacheContext: BidCacheContext,
    val failingProviders: Set<String> = emptySet(),
    val retryAttempt: Int = 0
) {
    /**
     * Ids are kept in a set, so adding the same provider twice leaves the set unchanged.
     */
    fun addFailingProvider(providerId: String) =
        failingProviders.toMutableSet()
            .apply {
                add(providerId)
            }.toSet()
            .let {
                this@AuctionRoutine.copy(failingProviders = it)
            }

    fun incrementAttempt() =
        this@AuctionRoutine.copy(retryAttempt = retryAttempt + 1)

    fun updateCacheContext(
        newCacheContext: BidCacheContext
    ) = copy(cacheContext = newCacheContext)
}
