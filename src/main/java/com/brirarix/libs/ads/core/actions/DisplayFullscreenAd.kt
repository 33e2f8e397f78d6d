/*
 * Shows one fullscreen ad of a fixed ad type for a given location and records analytics for the
 * attempt. invoke merges the cached waterfall entries on an IO scheduler and creates an
 * opportunity id. It then hands the merged entries to displayIfAdTypeEnabled, which runs the
 * canDisplay policy and emptiness checks before doDisplay. doDisplay tries the entries one after
 * another, forwards each show event to the event bus and the session service, and stops at the
 * first close event or when the configured wait runs out. The policy, empty-waterfall and no-start
 * failures each report a DisplayFailedReason through displayTracker after
 * getReasonWhenNoAdAvailable maps it, and a started real-time-bidding entry also notifies the
 * exchange service of the impression.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.analytics.ImpressionType
import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DisplayTracker
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableService
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.events.ViewEventContext
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.providers.AdShowFailedEvent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheContext
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultRejected
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultSuccess
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.domain.waterfalls.MergedCachedEntries
import com.brirarix.libs.ads.core.domain.waterfalls.MergedEntry
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable

import java.util.concurrent.TimeUnit

/**
 * Keeps no per-display state in fields: the opportunity id, cache context and stopwatch are local
 * to each invoke call, while state shared across calls lives in the injected session, cache
 * routine status and no-ad-available services. auction is nullable and is used only to mark a bid
 * as shown.
 */
internal class DisplayFullscreenAd(
    private val adType: AdType,
    private val auction: Auction?,
    private val eventBus: EventBus,
    private val uuidGenerator: UUIDGenerator,
    private val timer: Timer,
    private val exchangeService: ExchangeService,
    private val getAdsConfig: GetAdsConfig,
    private val internetConnectionService: InternetConnectionService,
    private val sessionService: SessionService,
    private val deviceInfoService: DeviceInfoService,
    private val policyComplianceService: PolicyComplianceService,
    private val mergeWaterfallService: MergeWaterfallService,
    private val cacheRoutineStatusRepo: CacheRoutineStatusRepository,
    private val regulationConsentService: RegulationConsentService,
    private val auctionRoutinesRepository: AuctionRoutinesRepository,
    private val noAdAvailableService: NoAdAvailableService,
    private val displayTracker: DisplayTracker
) {
    private val logger = Logger(DisplayFullscreenAd::class, LoggingPackage.DISPLAY)

    /**
     * The returned Completable fails when the merge is rejected or when a step of the chain
     * throws. Otherwise it completes once the attempt ends, whether or not an ad was shown,
     * because toCompletable drops the Boolean after the missed-opportunity check.
     */
    operator fun invoke(location: String): Completable {
        // fromCallable defers the merge until subscription, so each subscription to the returned
        // Completable merges the entries again.
        return RxUtils.runOnIOReturnsOnIO(Single.fromCallable { mergeWaterfallService.mergeEntries(adType) })
            .map {
                when (it) {
                    is MergeWaterfallResultRejected -> {
                        logger.error(
                            message = "error merging the waterfall",
                            payload = mapOf("type" to LogType.CACHE),
                            error = it.error
                        )
                        // Throwing inside map turns the rejection into an error of the Single, so
                        // flatMapCompletable is skipped and the caller receives the merge error.
                        throw it.error
                    }
                    else -> it
                }
            }
            .flatMapCompletable { mergeResult ->
                val cacheContext = cacheRoutineStatusRepo.get(adType)
                val theLastVisitedPosition = cacheContext.theLastVisitedPosition
                val identifier = cacheContext.identifier
                // A new id per invocation links the opportunity, view, failure and exchange
                // impression events of this single attempt.
                val opportunityId = uuidGenerator.next()
                // Only MergeWaterfallResultSuccess may reach this point. The map above removes the
                // rejected case, and any other result type would make this cast throw.
                val result = mergeResult as MergeWaterfallResultSuccess

                // The routine can be null, and in that case every event of this attempt carries a
                // null auction routine id.
                val auctionRoutine = auctionRoutinesRepository.get(adType)

                displayIfAdTypeEnabled(
                    mergedCachedEntries = result.waterfallEntries,
                    cacheContext = cacheContext,
                    opportunityId = opportunityId,
                    location = location,
                    auctionRoutineId = auctionRoutine?.id
                )
                    .doOnSubscribe {
                        // doOnSubscribe runs before the fromCallable inside displayIfAdTypeEnabled
                        // executes, so the opportunity is tracked ahead of any failure or view
                        // event that the attempt produces.
                        displayTracker.trackDisplayOpportunity(
                            adType = adType,
                            opportunityId = opportunityId,
                            waterfall = result.waterfallEntries.originalWaterfall,
                            location = location,
                            theLastVisitedPosition = theLastVisitedPosition,
                            identifier = identifier,
                            mergedCachedEntries = result.waterfallEntries.toEventAttribute(),
                            auctionRoutineId = auctionRoutine?.id
                        )
                    }
                    .doOnSuccess { displayMarkedAsEnabled ->
                        if (!displayMarkedAsEnabled) {
                            // False means either canDisplay rejected the attempt or no entry
                            // emitted ViewStarted. Both paths have already tracked a display
                            // failure, and this adds the missed-opportunity event after it.
                            displayTracker.trackMissedOpportunity(
                                opportunityId = opportunityId,
                                location = location,
                                waterfall = result.waterfallEntries.originalWaterfall,
                                theLastVisitedPosition = theLastVisitedPosition,
                                identifier = identifier,
                                mergedCachedEntries = result.waterfallEntries.toEventAttribute(),
                                auctionRoutineId = auctionRoutine?.id
                            )
                        }
                    }
                    .toCompletable()
            }
    }

    /**
     * Runs the synchronous canDisplay check at subscription time and switches to the asynchronous
     * doDisplay only when the check passes. A rejected check resolves to false without calling any
     * provider.
     */
    private fun displayIfAdTypeEnabled(
        mergedCachedEntries: MergedCachedEntries,
        cacheContext: CacheContext,
        opportunityId: String,
        location: String,
        auctionRoutineId: String?
    ) =
        Single
            .fromCallable {
                canDisplay(
                    mergedCachedEntries = mergedCachedEntries,
                    cacheContext = cacheContext,
                    opportunityId = opportunityId,
                    location = location,
                    auctionRoutineId = auctionRoutineId
                )
            }
            .flatMap {
                if (it)
                    doDisplay(
                        opportunityId = opportunityId,
                        location = location,
                        mergedCachedEntries = mergedCachedEntries,
                        cacheContext = cacheContext,
                        auctionRoutineId = auctionRoutineId
                    )
                else
                    Single.just(false)
            }

    /**
     * Returns true only when the policy allows ads for the waterfall's ad type, the merged entries
     * are non-empty and no reasonForEmpty is set. Each false return has already tracked a display
     * failure, so displayIfAdTypeEnabled and invoke do not track another one.
     */
    private fun canDisplay(
        mergedCachedEntries: MergedCachedEntries,
        cacheContext: CacheContext,
        opportunityId: String,
        location: String,
        auctionRoutineId: String?
    ): Boolean {
        val waterfall = mergedCachedEntries.originalWaterfall
        // Only ShowAdPolicyReject is handled; any other policy result falls through to the
        // emptiness checks below.
        when (val policy = policyComplianceService.adsEnabled(waterfall.adType)) {
            is ShowAdPolicyReject -> {
                displayTracker.trackDisplayFailed(
                    reason = getReasonWhenNoAdAvailable(
                        waterfall = waterfall,
                        displayFailedReason = policy.displayFailedReason
                    ),
                    waterfall = waterfall,
                    opportunityId = opportunityId,
                    location = location,
                    cacheContext = cacheContext,
                    mergedCachedEntries = mergedCachedEntries.toEventAttribute(),
                    auctionRoutineId = auctionRoutineId,
                    minTimeBetweenOpportunity = getAdsConfig().minTimeBetweenOpportunitiesInMilliseconds,
                    timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
                )
                return false
            }
        }

        // Both conditions must hold. A non-empty list that still carries a reasonForEmpty counts
        // as a failure and goes through the reason selection below.
        if (!mergedCachedEntries.isEmpty() && mergedCachedEntries.reasonForEmpty == null) {
            return true
        }

        // reasonForEmpty is kept only when hasHigherPriorityThanNoInternetConnection is true;
        // otherwise the when chain decides. For example, if reasonForEmpty is set without that
        // priority, the result is NO_INTERNET_CONNECTION when the network is down. With the
        // network up it is NO_AD_AVAILABLE when RTB is enabled and EMPTY_WATERFALL when RTB is
        // off.
        val reason = mergedCachedEntries.reasonForEmpty
            ?.takeIf { mergedCachedEntries.hasHigherPriorityThanNoInternetConnection() }
            ?: when {
                internetConnectionService.isNetworkAvailable().not() -> DisplayFailedReason.NO_INTERNET_CONNECTION

                getAdsConfig().isRtbEnabled -> DisplayFailedReason.NO_AD_AVAILABLE

                else -> DisplayFailedReason.EMPTY_WATERFALL
            }

        // The reason goes through getReasonWhenNoAdAvailable, so NO_AD_AVAILABLE may be reported
        // as ALREADY_REQUESTED_AD, and the call may record an occurrence in the no-ad-available
        // service.
        displayTracker.trackDisplayFailed(
            reason = getReasonWhenNoAdAvailable(
                waterfall = waterfall,
                displayFailedReason = reason
            ),
            waterfall = waterfall,
            opportunityId = opportunityId,
            location = location,
            cacheContext = cacheContext,
            mergedCachedEntries = mergedCachedEntries.toEventAttribute(),
            auctionRoutineId = auctionRoutineId,
            minTimeBetweenOpportunity = getAdsConfig().minTimeBetweenOpportunitiesInMilliseconds,
            timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
        )

        return false
    }

    /**
     * Calls show on the entry's original waterfall definition, wrapped by
     * RxUtils.runOnMainThreadReturnsOnIO. The result is the provider's stream of show events for
     * this one entry.
     */
    private fun doShowAd(
        mergedEntry: MergedEntry,
        location: String
    ): Observable<AdShowEvent> {
        return RxUtils.runOnMainThreadReturnsOnIO(
            mergedEntry.originalWaterfallEntry
                .show(location)
        )
    }

    /**
     * Resolves to true when some entry emitted ViewStarted and to false otherwise. The stopwatch
     * starts when this method is called, so every duration tracked below is measured from that
     * moment and not from subscription.
     */
    private fun doDisplay(
        opportunityId: String,
        location: String,
        mergedCachedEntries: MergedCachedEntries,
        cacheContext: CacheContext,
        auctionRoutineId: String?
    ): Single<Boolean> {
        val stopwatch = timer.createStopwatch().start()
        val identifier = cacheContext.identifier

        // concatMap subscribes to an entry's show stream only after the previous stream completes,
        // so entries are tried strictly one at a time in merged order.
        return mergedCachedEntries.entries
            .toObservable()
            .concatMap { mergedEntry ->
                val viewEventContext = ViewEventContext(
                    waterfall = mergedCachedEntries.originalWaterfall,
                    opportunityId = opportunityId,
                    providerId = mergedEntry.originalWaterfallEntry.providerId,
                    providerType = ProviderType.from(mergedEntry.originalWaterfallEntry.isRealTimeBidding),
                    placementId = mergedEntry.originalWaterfallEntry.placementId,
                    positionOnOriginalWaterfall = mergedEntry.positionOnOriginalWaterfall,
                    auctionId = mergedEntry.getAuctionId(),
                    lastVisitedPosition = cacheContext.theLastVisitedPosition,
                    location = location,
                    cacheId = identifier,
                    auctionRoutineId = auctionRoutineId
                )

                // Stores this entry's context with the current time as the ad type's last view
                // request before showing. The timeout handler below reads this context back, so it
                // refers to the entry most recently tried.
                sessionService.updateLastViewRequestForAdType(
                    adType = mergedEntry.originalWaterfallEntry.adType,
                    viewEventContext = viewEventContext,
                    timestamp = timer.currentTimeMillis()
                )

                // This view-request event goes only to the event bus. It is not emitted into the
                // stream that toList later collects.
                trackViewEvent(
                    adShowEvent = AdShowEvent.viewRequest(),
                    context = viewEventContext,
                    duration = stopwatch.elapsed(TimeUnit.MILLISECONDS)
                )

                val isRealTimeBidding = mergedEntry.originalWaterfallEntry.isRealTimeBidding

                // Because auction is nullable, nothing is marked when it is null. The bid is
                // marked before show is called, so it counts as shown even if the provider then
                // fails.
                if (isRealTimeBidding) {
                    auction?.markBidAsShown()
                }

                // onErrorReturn turns a provider error into a viewError event and ends this
                // entry's stream normally. concatMap then moves on to the next entry instead of
                // failing the whole display.
                doShowAd(mergedEntry, location = location)
                    .onErrorReturn { AdShowEvent.viewError(it.message ?: it::class.java.name) }
                    .doOnNext { event ->
                        val isFailedEvent = event is AdShowFailedEvent
                        val isShowEvent = event.adShowEventName == AdShowEventName.ViewStarted
                        val isCloseEvent = event.adShowEventName == AdShowEventName.ViewClosed

                        val context = ViewEventContext(
                            waterfall = mergedCachedEntries.originalWaterfall,
                            opportunityId = opportunityId,
                            providerId = mergedEntry.originalWaterfallEntry.providerId,
                            providerType = ProviderType.from(
                                hasBid = mergedEntry.originalWaterfallEntry.isRealTimeBidding
                            ),
                            placementId = mergedEntry.originalWaterfallEntry.placementId,
                            positionOnOriginalWaterfall = mergedEntry.positionOnOriginalWaterfall,
                            auctionId = mergedEntry.getAuctionId(),
                            lastVisitedPosition = cacheContext.theLastVisitedPosition,
                            location = location,
                            cacheId = identifier,
                            auctionRoutineId = auctionRoutineId
                        )

                        // Only AdShowFailedEvent instances carry a failureReason; every other
                        // event is tracked with null.
                        trackViewEvent(
                            adShowEvent = event,
                            context = context,
                            duration = stopwatch.elapsed(TimeUnit.MILLISECONDS),
                            failureReason = (event as? AdShowFailedEvent)?.reason
                        )

                        // After a close or failure the last view request keeps this context with
                        // timestamp 0, so the timeout handler can still read the context.
                        if (isCloseEvent || isFailedEvent) {
                            sessionService.updateLastViewRequestForAdType(
                                adType = mergedEntry.originalWaterfallEntry.adType,
                                viewEventContext = context,
                                timestamp = 0
                            )
                        }

                        // saveShowForAdType is recorded for every started entry, while the
                        // exchange impression notice is sent only for real-time-bidding entries.
                        if (isShowEvent) {
                            if (isRealTimeBidding) {
                                notifyImpression(
                                    mergedEntry = mergedEntry,
                                    opportunityId = opportunityId
                                )
                            }
                            sessionService.saveShowForAdType(mergedEntry.originalWaterfallEntry.adType)
                        }
                    }
            }
            // Treat the view as closed when no close event arrives within the configured wait
            .takeUntil(
                Observable
                    .timer(
                        getAdsConfig().maxWaitForViewClose(mergedCachedEntries.originalWaterfall.adType),
                        TimeUnit.MILLISECONDS
                    )
                    .map { AdShowEvent.viewClosed() }
                    .doOnNext {
                        // The timer starts when the returned Single is subscribed and covers all
                        // entries together, not each entry separately. When it fires, takeUntil
                        // completes the stream; this synthetic viewClosed is only tracked, not
                        // emitted downstream. If the session has no last view request for this ad
                        // type, a placeholder context is used, with unknown provider and
                        // placement, position -1 and an empty auction id.
                        val context = sessionService
                            .get()
                            .adLastViewRequest[mergedCachedEntries.originalWaterfall.adType]
                            ?.viewEventContext
                            ?: ViewEventContext(
                                waterfall = mergedCachedEntries.originalWaterfall,
                                opportunityId = opportunityId,
                                providerId = "unknown",
                                providerType = ProviderType.regular,
                                placementId = "unknown",
                                positionOnOriginalWaterfall = -1,
                                auctionId = "",
                                lastVisitedPosition = cacheContext.theLastVisitedPosition,
                                location = location,
                                cacheId = identifier,
                                auctionRoutineId = auctionRoutineId
                            )

                        // The failureReason waitForViewCloseTimeout separates a close forced by
                        // the timeout from one the provider sent.
                        trackViewEvent(
                            adShowEvent = AdShowEvent.viewClosed(),
                            context = context,
                            duration = stopwatch.elapsed(TimeUnit.MILLISECONDS),
                            failureReason = "waitForViewCloseTimeout"
                        )
                    }
            )
            .takeWhile { it.adShowEventName != AdShowEventName.ViewClosed }
            .toList()
            .filter { events ->
                events
                    .map { it.adShowEventName == AdShowEventName.ViewStarted }
                    .contains(true)
                    .not()
            }
            .flatMap { events ->
                logger.debug(
                    message = "error displaying ad for ${mergedCachedEntries.originalWaterfall.adType}",
                    payload = mapOf("type" to LogType.DISPLAY_ERROR, "context" to cacheContext)
                )

                // This block runs only when the collected events contain no ViewStarted; otherwise
                // filter empties the Maybe and toSingle(true) yields true. The collected events
                // are everything emitted before the first ViewClosed or the timeout. For example,
                // entry A errors and becomes viewError, then entry B emits ViewStarted and
                // ViewClosed. takeWhile stops at ViewClosed, the list holds viewError and
                // ViewStarted, and the result is true. When reasonForEmpty is set, it takes
                // precedence over detectFailedReason.
                val reason = mergedCachedEntries.reasonForEmpty
                    ?: detectFailedReason(events)

                displayTracker.trackDisplayFailed(
                    reason = getReasonWhenNoAdAvailable(
                        waterfall = mergedCachedEntries.originalWaterfall,
                        displayFailedReason = reason
                    ),
                    waterfall = mergedCachedEntries.originalWaterfall,
                    opportunityId = opportunityId,
                    location = location,
                    cacheContext = cacheContext,
                    mergedCachedEntries = mergedCachedEntries.toEventAttribute(),
                    auctionRoutineId = auctionRoutineId,
                    minTimeBetweenOpportunity = getAdsConfig().minTimeBetweenOpportunitiesInMilliseconds,
                    timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
                )

                // Maybe.just signals success rather than completion, so the doOnComplete below
                // does not run on this path.
                Maybe.just(false)
            }
            .doOnComplete {
                // Reached only when filter dropped the list, that is, when an entry emitted
                // ViewStarted.
                stopwatch.stop()
            }
            .toSingle(true)
    }

    /**
     * Only NO_AD_AVAILABLE is remapped; every other reason is returned unchanged. If the service
     * says the ad type should be marked, the occurrence is recorded and NO_AD_AVAILABLE is kept;
     * otherwise ALREADY_REQUESTED_AD is returned. Because of that side effect, each failure path
     * calls this method exactly once.
     */
    private fun getReasonWhenNoAdAvailable(waterfall: Waterfall, displayFailedReason: DisplayFailedReason): DisplayFailedReason =
        when (displayFailedReason) {
            DisplayFailedReason.NO_AD_AVAILABLE -> {
                if (noAdAvailableService.shouldBeMarkedAsNoAdAvailable(waterfall.adType)) {
                    noAdAvailableService.markNoAdAvailableOccurred(waterfall.adType)
                    DisplayFailedReason.NO_AD_AVAILABLE
                } else {
                    DisplayFailedReason.ALREADY_REQUESTED_AD
                }
            }
            else -> displayFailedReason
        }

    /**
     * Turns a show event into a DisplayEvent and passes it to eventBus.onNext. The impression type
     * comes from ImpressionType.getImpressionType, using the provider type, the entry's original
     * position and the last visited position. totalPositions is the size of the original
     * waterfall.
     */
    private fun trackViewEvent(
        adShowEvent: AdShowEvent,
        context: ViewEventContext,
        duration: Long,
        failureReason: String? = null
    ) {
        logger.debug(
            message = "AdShowEvent",
            payload = mapOf("type" to LogType.DISPLAY, "event" to adShowEvent.adShowEventName)
        )

        val impressionType = ImpressionType.getImpressionType(
            providerType = context.providerType,
            positionOnOriginalWaterfall = context.positionOnOriginalWaterfall,
            lastVisitedPosition = context.lastVisitedPosition
        )

        val event =
            DisplayEvent(
                name = adShowEvent.adShowEventName,
                adType = context.waterfall.adType,
                opportunity = context.opportunityId,
                trackingId = context.waterfall.trackingId,
                providerId = context.providerId,
                placementId = context.placementId,
                position = context.positionOnOriginalWaterfall,
                totalPositions = context.waterfall.size(),
                providerType = context.providerType,
                location = context.location,
                cacheId = context.cacheId,
                impressionType = impressionType,
                duration = duration,
                auctionId = context.auctionId,
                failureReason = failureReason,
                auctionRoutineId = context.auctionRoutineId,
                segment = context.waterfall.segment
            )

        eventBus.onNext(event)
    }

    /**
     * An entry flagged as real-time bidding must be a RealTimeBiddingWaterfallDefinition, or this
     * cast throws; regular entries get an empty auction id.
     */
    private fun MergedEntry.getAuctionId() = if (originalWaterfallEntry.isRealTimeBidding)
        (originalWaterfallEntry as RealTimeBiddingWaterfallDefinition).auctionId
    else
        ""

    /**
     * Follows the same rule as getAuctionId and yields the bid's impression payload, or an empty
     * string for regular entries.
     */
    private fun MergedEntry.getImpressionPayload() = if (originalWaterfallEntry.isRealTimeBidding)
        (originalWaterfallEntry as RealTimeBiddingWaterfallDefinition).impressionPayload
    else
        ""

    /**
     * The list holds only what the show streams emitted; the view requests tracked in doDisplay
     * are not in it. If no event equal to AdShowEvent.viewRequest() is present, connectivity
     * decides the reason; otherwise the ad type decides.
     */
    private fun detectFailedReason(events: List<AdShowEvent>) =
        if (events.contains(AdShowEvent.viewRequest()).not()) {
            if (internetConnectionService.isNetworkAvailable().not()) {
                DisplayFailedReason.NO_INTERNET_CONNECTION
            } else {
                DisplayFailedReason.NO_AD_AVAILABLE
            }
        } else {
            // This when is used as an expression, so it must cover every AdType value; adding an
            // ad type requires a branch here.
            when (adType) {
                AdType.BANNER -> DisplayFailedReason.UNKNOWN_REASON
                AdType.INTERSTITIAL -> DisplayFailedReason.INTERSTITIAL_ADNET_ERROR
                AdType.REWARDED_VIDEO -> DisplayFailedReason.REWARDED_VIDEO_ADNET_ERROR
            }
        }

    /**
     * The subscription is handed to RxUtils.addToSubscriptions and is not part of the display
     * chain. Its outcome never changes the display result: errors are only logged, and completion
     * is logged at debug level.
     */
    private fun notifyImpression(
        mergedEntry: MergedEntry,
        opportunityId: String
    ) {
        RxUtils.addToSubscriptions(
            deviceInfoService.get()
                .flatMapCompletable { deviceInfo ->
                    val sessionInfo = sessionService.get()
                    // Session and config values are read when the device info arrives, not at the
                    // moment the view started.
                    val config = getAdsConfig()

                    // impressionId reuses the opportunity id, and clientTimestamp is the current
                    // time in milliseconds as a string. customUserId falls back to the
                    // first-install id when no custom user id is set.
                    exchangeService.notifyImpression(
                        request = NotificationRequest(
                            auctionId = mergedEntry.getAuctionId(),
                            publisherId = config.publisherId,
                            applicationId = config.applicationId,
                            sdkProvider = config.sdkProvider,
                            sdkVersion = deviceInfo.sdkVersion,
                            platform = Platform.Android,
                            providerId = mergedEntry.originalWaterfallEntry.providerId,
                            mediaType = adType,
                            impressionId = opportunityId,
                            clientTimestamp = timer.currentTimeMillis().toString(),
                            fiu = sessionInfo.firstInstallId,
                            sessionId = sessionInfo.sessionId,
                            userType = sessionInfo.userType,
                            customSegmentationTags = sessionInfo.customSegmentationTags,
                            gdprConsentStatus = regulationConsentService.gdprConsent,
                            coppaStatus = regulationConsentService.coppaStatus,
                            customUserId = sessionInfo.customUserId ?: sessionInfo.firstInstallId,
                            impressionPayload = mergedEntry.getImpressionPayload(),
                            segment = config.segments.getSegmentForAdType(adType).id,
                            brirarixId = deviceInfo.brirarixId,
                            appSetId = deviceInfo.appSetId,
                            gaid = deviceInfo.idForAdvertiser,
                            experiments = config.experiments
                        )
                    )
                }.subscribeBy(
                    onError = {
                        logger.error(
                            message = "Notify impression to exchange failed",
                            payload = mapOf("type" to LogType.EXCHANGE_ERROR),
                            error = it
                        )
                    },
                    onComplete = {
                        logger.debug(message = "Notify impression was sent to exchange", payload = mapOf("type" to LogType.EXCHANGE))
                    }
                )
        )
    }
}
