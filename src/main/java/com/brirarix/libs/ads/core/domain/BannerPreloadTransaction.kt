/*
 * Records one banner load attempt and turns its current state into analytics events and a display
 * result. Callers advance it through withWaterfall, addShowEvent and withoutEvents, and each
 * returns a new copy, so an event reflects whichever copy it is built from. Most builders share
 * the same fields: the waterfall's tracking id, size and segment, lastVisitedPosition, and an
 * auction routine id looked up from the repository by ad type at build time. The fill result, and
 * so the routine-finished event, depends on the last recorded show event, so show events must be
 * added before those are built.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.analytics.ImpressionType
import com.brirarix.libs.ads.core.domain.banner.DisplayBannerResult
import com.brirarix.libs.ads.core.domain.banner.RefreshBannerStatus
import com.brirarix.libs.ads.core.domain.events.BannerPreloadRoutineFinishedEvent
import com.brirarix.libs.ads.core.domain.events.BannerPreloadRoutineStartEvent
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DisplayFailedEvent
import com.brirarix.libs.ads.core.domain.events.DisplayOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.MissedOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableService
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.waterfalls.MergedCachedEntries

/**
 * One banner load attempt: the waterfall entry being tried and the show events it gave so far.
 * Immutable; each change returns a copy.
 */
data class BannerPreloadTransaction(
    val opportunityId: String,
    val adType: AdType,
    val location: String,
    val waterfall: Waterfall,
    val waterfallDefinition: WaterfallDefinition?,
    val providerId: String,
    val auctionId: String,
    val impressionPayload: String,
    val clientTimestamp: String,
    val requestTimestamp: Long,
    val requestTimeout: Long,
    val auctionRoutinesRepository: AuctionRoutinesRepository,
    val noAdAvailableService: NoAdAvailableService,
    val lastVisitedPosition: Int = Constants.WATERFALL_NO_LAST_VISITED_POSITION,
    val adShowEvents: List<AdShowEvent> = emptyList(),
    val mergedCachedEntries: MergedCachedEntries? = null
) {
    /**
     * Appends to the end of the list, and order matters because toDisplayBannerResult inspects
     * only the last element.
     */
    fun addShowEvent(adShowEvent: AdShowEvent) = copy(adShowEvents = adShowEvents + adShowEvent)

    /**
     * Keeps the waterfall position and all other fields. Until a new ViewStarted is added,
     * toDisplayBannerResult on the result gives NoFill.
     */
    fun withoutEvents() = copy(adShowEvents = emptyList())

    fun withMergedCachedEntries(mergedCachedEntries: MergedCachedEntries) =
        copy(mergedCachedEntries = mergedCachedEntries)

    /**
     * The auction id and impression payload come from a real-time bidding entry, else are empty.
     */
    fun withWaterfall(waterfall: Waterfall, waterfallDefinition: WaterfallDefinition, position: Int) =
        copy(
            waterfall = waterfall,
            waterfallDefinition = waterfallDefinition,
            lastVisitedPosition = position,
            providerId = waterfallDefinition.providerId,
            auctionId = (waterfallDefinition as? RealTimeBiddingWaterfallDefinition)?.auctionId.orEmpty(),
            impressionPayload = (waterfallDefinition as? RealTimeBiddingWaterfallDefinition)?.impressionPayload.orEmpty()
        )
}

/**
 * Fill only when the most recent show event is ViewStarted. An empty list, or any later event such
 * as ViewClosed, gives NoFill. For example [ViewRequest, ViewStarted] is Fill, while [ViewStarted,
 * ViewClosed] is NoFill.
 */
fun BannerPreloadTransaction.toDisplayBannerResult(): DisplayBannerResult {
    return if (adShowEvents.lastOrNull()?.adShowEventName == AdShowEventName.ViewStarted)
        DisplayBannerResult.Fill(this) else DisplayBannerResult.NoFill(this)
}

/**
 * Goes through the short overload, so the event has a refresh status but no duration and no
 * failure reason.
 */
fun BannerPreloadTransaction.toViewCompletedEvent(
    status: RefreshBannerStatus?
) = toDisplayEventWith(AdShowEventName.ViewCompleted, status)

fun BannerPreloadTransaction.toVideoRewardedEvent(): DisplayEvent {
    return toDisplayEventWith(AdShowEventName.VideoRewarded)
}

/**
 * The only show event that carries a failure reason. Its duration is endTimestamp minus
 * requestTimestamp.
 */
fun BannerPreloadTransaction.toViewErrorEvent(
        endTimestamp: Long,
        failureReason: String?
) = toDisplayEventWith(AdShowEventName.ViewError, endTimestamp, failureReason, null)

fun BannerPreloadTransaction.toVideoNoRewardedEvent(): DisplayEvent {
    return toDisplayEventWith(AdShowEventName.VideoNotRewarded)
}

fun BannerPreloadTransaction.toViewRequestEvent(): DisplayEvent {
    return toDisplayEventWith(AdShowEventName.ViewRequest)
}

fun BannerPreloadTransaction.toViewClickEvent(): DisplayEvent {
    return toDisplayEventWith(AdShowEventName.ViewClicked)
}

/**
 * Has a duration but no failure reason and no refresh status.
 */
fun BannerPreloadTransaction.toViewStartEvent(
        endTimestamp: Long
) = toDisplayEventWith(AdShowEventName.ViewStarted, endTimestamp, null, null)

fun BannerPreloadTransaction.toViewClosedEvent(
    endTimestamp: Long,
    status: RefreshBannerStatus?
) = toDisplayEventWith(AdShowEventName.ViewClosed, endTimestamp, null, status)

/**
 * Unlike the show events, this one reports the waterfall's size and position counters without
 * provider or placement. Its cache fields are always empty. rotationCount defaults to 0 when the
 * caller omits it.
 */
fun BannerPreloadTransaction.toDisplayOpportunityEvent(
    rotationCount: Int = 0,
    refreshBannerStatus: RefreshBannerStatus?
) = DisplayOpportunityEvent(
    adType = adType,
    opportunityId = opportunityId,
    trackingId = waterfall.trackingId.orEmpty(),
    location = location,
    size = waterfall.size(),
    lastVisitedPositionInWaterfall = lastVisitedPosition,
    cacheId = "",
    cachedProviders = emptyList(),
    auctionRoutineId = auctionRoutinesRepository.get(adType)?.id,
    rotationCount = rotationCount,
    refreshBannerStatus = refreshBannerStatus,
    segment = waterfall.segment
)

/**
 * Carries the same identity fields as the opportunity event, but the location goes into tag and
 * there is no rotation count or refresh status.
 */
fun BannerPreloadTransaction.toMissedOpportunityEvent() = MissedOpportunityEvent(
    adType = adType,
    opportunityId = opportunityId,
    trackingId = waterfall.trackingId.orEmpty(),
    tag = location,
    waterfallSize = waterfall.size(),
    lastVisitedPositionInWaterfall = lastVisitedPosition,
    cacheId = "",
    cachedProviders = emptyList(),
    auctionRoutineId = auctionRoutinesRepository.get(adType)?.id,
    segment = waterfall.segment
)

/**
 * Also asks noAdAvailableService for the minimum gap between opportunities and the time since the
 * last opportunity for this ad type. Both are read at the moment the event is built.
 */
fun BannerPreloadTransaction.toDisplayFailedEvent(
    reason: DisplayFailedReason
) = DisplayFailedEvent(
    adType = adType,
    opportunityId = opportunityId,
    trackingId = waterfall.trackingId.orEmpty(),
    location = location,
    size = waterfall.size(),
    reason = reason,
    lastVisitedPositionInWaterfall = lastVisitedPosition,
    cacheId = "",
    cachedProviders = emptyList(),
    auctionRoutineId = auctionRoutinesRepository.get(adType)?.id,
    segment = waterfall.segment,
    minTimeBetweenOpportunities = noAdAvailableService.getMinTimeBetweenOpportunities(),
    timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
)

/**
 * Carries only identifiers, waterfall size and rotation count. It does not query the auction
 * routine repository.
 */
fun BannerPreloadTransaction.toBannerPreloadRoutineStart(
    rotationCount: Int
) = BannerPreloadRoutineStartEvent(
    opportunityId = opportunityId,
    trackingId = waterfall.trackingId.orEmpty(),
    location = location,
    waterfallSize = waterfall.size(),
    rotationCount = rotationCount
)

/**
 * The result comes from toDisplayBannerResult, so it reflects the show events recorded on this
 * copy when the event is built.
 */
fun BannerPreloadTransaction.toBannerPreloadRoutineFinished(
    rotationCount: Int
) = BannerPreloadRoutineFinishedEvent(
    opportunityId = opportunityId,
    trackingId = waterfall.trackingId.orEmpty(),
    location = location,
    waterfallSize = waterfall.size(),
    result = toDisplayBannerResult(),
    rotationCount = rotationCount
)

/**
 * This overload has no end timestamp, so the resulting DisplayEvent has a null duration and no
 * failure reason.
 */
fun BannerPreloadTransaction.toDisplayEventWith(
    type: AdShowEventName,
    status: RefreshBannerStatus? = null
) = toDisplayEventWith(type, null, null, status)

fun BannerPreloadTransaction.toDisplayEventWith(
    type: AdShowEventName,
    endTimestamp: Long?,
    failureReason: String?,
    refreshBannerStatus: RefreshBannerStatus?
): DisplayEvent {
    // Without a current definition this is false, which makes providerType the non-RTB value and
    // auctionId blank.
    val isRtb = waterfallDefinition?.isRealTimeBidding ?: false
    // -1 when there is no current waterfall definition
    val wfPosition = waterfallDefinition?.let { waterfall.indexOf(it) } ?: -1

    // duration is the elapsed time since the request. For example, a request at 1000
    // ending at 1350 gives 350. The auction id is sent only for RTB definitions and is blank
    // otherwise.
    return DisplayEvent(
        name = type,
        adType = adType,
        opportunity = opportunityId,
        trackingId = waterfall.trackingId,
        providerId = providerId,
        placementId = waterfallDefinition?.placementId.orEmpty(),
        position = lastVisitedPosition,
        totalPositions = waterfall.size(),
        providerType = ProviderType.from(isRtb),
        location = location,
        cacheId = "",
        impressionType = ImpressionType.getImpressionType(ProviderType.from(isRtb), wfPosition, lastVisitedPosition),
        duration = endTimestamp?.let { it - requestTimestamp },
        auctionId = if (isRtb) auctionId else "",
        failureReason = failureReason,
        refreshBannerStatus = refreshBannerStatus,
        auctionRoutineId = auctionRoutinesRepository.get(adType)?.id,
        segment = waterfall.segment
    )
}

/**
 * Checks every definition in the waterfall, not only the current one, for the provider id
 * "applovinmediation".
 */
fun BannerPreloadTransaction.waterfallHasMAX() =
    this.waterfall.definitions.any{it.providerId == "applovinmediation"}
