/*
 * Turns the state of a fullscreen display attempt into the opportunity, missed-opportunity and
 * failure events, and sends each one on the event bus. Every method reads trackingId, size and
 * segment from the waterfall. Callers pass the opportunity id, location, cache position and merged
 * cache entries for the attempt. Subscribers receive the events in the order the methods are
 * called.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.waterfalls.CacheContext
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider

/**
 * Sends the opportunity, failure and missed-opportunity events of a fullscreen display on the bus.
 */
class DisplayTracker(private val eventBus: EventBus) {

    /**
     * The ad type comes from the caller here, while the other two methods take it from the
     * waterfall; a null trackingId becomes an empty string.
     */
    fun trackDisplayOpportunity(
        adType: AdType,
        opportunityId: String,
        waterfall: Waterfall,
        location: String,
        theLastVisitedPosition: Int,
        identifier: String,
        mergedCachedEntries: List<CachedProvider>,
        auctionRoutineId: String?
    ) {
        // Leaves rotationCount and refreshBannerStatus at their defaults, because this path has no
        // banner rotation.
        eventBus.onNext(
            DisplayOpportunityEvent(
                adType = adType,
                opportunityId = opportunityId,
                trackingId = waterfall.trackingId.orEmpty(),
                location = location,
                size = waterfall.size(),
                lastVisitedPositionInWaterfall = theLastVisitedPosition,
                cacheId = identifier,
                cachedProviders = mergedCachedEntries,
                auctionRoutineId = auctionRoutineId,
                segment = waterfall.segment
            )
        )
    }

    /**
     * Unlike the other two methods, this one passes trackingId through as possibly null and puts
     * the location in the event's tag field.
     */
    fun trackMissedOpportunity(
        opportunityId: String,
        location: String,
        waterfall: Waterfall,
        theLastVisitedPosition: Int,
        identifier: String,
        mergedCachedEntries: List<CachedProvider>,
        auctionRoutineId: String?
    ) {
        eventBus.onNext(
            MissedOpportunityEvent(
                adType = waterfall.adType,
                opportunityId = opportunityId,
                trackingId = waterfall.trackingId,
                tag = location,
                waterfallSize = waterfall.size(),
                lastVisitedPositionInWaterfall = theLastVisitedPosition,
                cacheId = identifier,
                cachedProviders = mergedCachedEntries,
                auctionRoutineId = auctionRoutineId,
                segment = waterfall.segment
            )
        )
    }

    /**
     * Takes the last visited position and the cache id from cacheContext instead of separate
     * arguments, and passes both opportunity times through unchanged.
     */
    fun trackDisplayFailed(
        reason: DisplayFailedReason,
        waterfall: Waterfall,
        opportunityId: String,
        location: String,
        cacheContext: CacheContext,
        mergedCachedEntries: List<CachedProvider>,
        auctionRoutineId: String?,
        minTimeBetweenOpportunity: Long,
        timeSinceLastOpportunity: Long
    ) {
        eventBus.onNext(
            DisplayFailedEvent(
                adType = waterfall.adType,
                opportunityId = opportunityId,
                trackingId = waterfall.trackingId.orEmpty(),
                location = location,
                size = waterfall.size(),
                reason = reason,
                lastVisitedPositionInWaterfall = cacheContext.theLastVisitedPosition,
                cacheId = cacheContext.identifier,
                cachedProviders = mergedCachedEntries,
                auctionRoutineId = auctionRoutineId,
                segment = waterfall.segment,
                minTimeBetweenOpportunities = minTimeBetweenOpportunity,
                timeSinceLastOpportunity = timeSinceLastOpportunity
            )
        )
    }
}
