/*
 * Pairs one cache request for a waterfall entry with its eventual result and fetch time, and maps
 * it to WaterfallEntryCacheEvent records. A transaction starts with duration 0 and no result, and
 * commit returns a filled copy. The success, failure and timeout events read duration and
 * adCacheResult, so they carry real values only when built from that committed copy. Every event
 * shares identity fields taken from waterfallDefinitionInformation.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.events.WaterfallEntryCacheEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallEntryCacheEventType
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
     * Computed once at construction from the definition. Neither placementId nor providerId is a
     * constructor parameter.
     */
    val placementId = waterfallDefinitionInformation.definition.placementId

    val providerId = waterfallDefinitionInformation.definition.providerId

    /**
     * Carries every field over except duration and result. The original instance is left
     * unchanged.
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

/**
 * Through the one-argument overload this still sends configuredTimeout. Its fetch time is the
 * current duration, which is 0 before commit.
 */
internal fun CacheAdTransaction.toCacheRequestEvent() =
    toCacheEventWith(WaterfallEntryCacheEventType.request)

internal fun CacheAdTransaction.toCacheSuccessEvent() =
    toCacheEventWith(WaterfallEntryCacheEventType.success, timeout = configuredTimeout)

/**
 * The failure reason is the cache result's reason, or null if no result has been committed.
 */
internal fun CacheAdTransaction.toCacheFailEvent() =
    toCacheEventWith(
        type = WaterfallEntryCacheEventType.failure,
        timeout = configuredTimeout,
        error = adCacheResult?.reason
    )

internal fun CacheAdTransaction.toCacheTimeoutEvent() =
    toCacheEventWith(WaterfallEntryCacheEventType.timeout, timeout = configuredTimeout)

internal fun CacheAdTransaction.toCacheEventWith(
    type: WaterfallEntryCacheEventType
) = toCacheEventWith(type, timeout = configuredTimeout)

/**
 * failureReason is set only when error is passed, which among the shown builders is the fail
 * event. providerType follows the definition's real-time bidding flag.
 */
internal fun CacheAdTransaction.toCacheEventWith(
    type: WaterfallEntryCacheEventType,
    timeout: Int,
    error: String? = null
) = WaterfallEntryCacheEvent(
    type = type,
    waterfallEntryInstanceId = id,
    adType = waterfallDefinitionInformation.definition.adType,
    trackingId = waterfallDefinitionInformation.trackingId,
    sdkProvider = waterfallDefinitionInformation.definition.providerId,
    providedPlacementId = waterfallDefinitionInformation.definition.placementId,
    waterfallPosition = waterfallDefinitionInformation.waterfallPosition,
    waterfallSize = waterfallDefinitionInformation.waterfallSize,
    providerType = ProviderType.from(waterfallDefinitionInformation.definition.isRealTimeBidding),
    fetchTimeInMilliseconds = duration,
    configuredTimeoutInMilliseconds = timeout,
    failureReason = error,
    auctionRoutineId = auctionRoutineId,
    segment = waterfallDefinitionInformation.segment
)
