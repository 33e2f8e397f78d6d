/*
 * Runs real-time-bidding auctions for one ad type. It caches the winning bid through the matching
 * provider, retrying when a provider fails. startCache builds an AuctionRoutine,
 * checkIfItShouldNotCache decides whether to stop early, and otherwise executeCaching asks the
 * exchange for a bid, saves it, and runs the waterfall definition built from it. The current
 * routine lives in routinesRepository and is re-read by getBidRequest, cacheBidOrFail and the
 * retry handler, so it must be stored before caching starts. Shared mutable state is
 * isAuctionRunning, expirationManager and bannerBidEmitter, which wakes waitForBid callers; each
 * stage emits an analytics event on eventBus.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallDefinitionInformation
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.events.AuctionRequestEvent
import com.brirarix.libs.ads.core.domain.events.AuctionRoutineFinishedEvent
import com.brirarix.libs.ads.core.domain.events.AuctionRoutineStartEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ExchangeDisabledEvent
import com.brirarix.libs.ads.core.domain.events.ExchangeEndpoints
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.toAnalyticsString
import com.brirarix.libs.ads.core.domain.providers.toWaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import com.brirarix.libs.ads.core.domain.exceptions.MissingPlacementIdException
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponseError
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponseWithBidAvailable
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponseWithNoBidAvailable
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils.runOnIOReturnsOnIO

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class Auction(
    /**
     * Each Auction should only run for one [AdType] (banner, interstitial)
     */
    private val adType: AdType,
    private val adsConfig: AdsConfig,

    /**
     * Exchange service to request bids to the exchange.
     */
    private val exchangeService: ExchangeService,

    /**
     * Service to retrieve device information to send inside the [BidRequest].
     */
    private val deviceInfoService: DeviceInfoService,

    /**
     * List of [RealTimeBiddingProviderService] that will be used to cache the bids.
     */
    private val providers: Map<String, RealTimeBiddingProviderService>,

    /**
     * Time for measuring timeouts
     */
    private val timer: Timer,

    /**
     * Runs the waterfall definition built from a bid.
     */
    private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,

    private val sessionService: SessionService,
    private val regulationConsentService: RegulationConsentService,
    private val uuidGenerator: UUIDGenerator,

    private val eventBus: EventBus,
    private val waterfall: Waterfall,
    private val policyComplianceService: PolicyComplianceService,

    /**
     * Used for control timeouts
     */
    private val expirationManagerFactory: AuctionExpirationManagerFactory = AuctionExpirationManagerFactory(
        scheduler = Schedulers.computation(),
        timer = timer
    ),

    private val routinesRepository: AuctionRoutinesRepository,
    private val providersExclusionService: AuctionProvidersExclusionService,

    private val getBid: GetBid,
    private val existsBid: ExistsBid,
    private val saveBid: SaveBid

) {
    /**
     * How the [Auction] notifies its users when a bid is ready
     */
    private var bannerBidEmitter: CompletableEmitter? = null

    /**
     * Keep track of concurrent auctions running
     */
    private val isAuctionRunning = AtomicBoolean(false)
    /**
     * Controls the lifecycle of the auction.
     */
    private var expirationManager: AuctionExpirationManager? = null

    private val log = Logger(Auction::class, LoggingPackage.EXCHANGE)


    /**
     * Returns whatever bid is currently stored for this adType, expired or not; validity is
     * checked only in hasCache, isCachedAndValid and getCachedBid.
     */
    internal fun getBid(): Bid? = getBid.invoke(adType)

    /**
     * Failures inside the caching branch are turned into AdCacheResultProviderFail by the inner
     * onErrorResumeNext, so that branch ends as a success value rather than an error.
     */
    fun startCache(source: CacheExecutionSource): Single<AdCacheResult> =
        Single
            .fromCallable {
                // Provider exclusion is applied before the start event is sent and before the
                // routine is stored, so the first bid request already carries the excluded
                // provider in failingProviders.
                AuctionRoutine(
                    uuidGenerator.next(),
                    source,
                    createContext(waterfall)
                ).let { auctionRoutine ->

                    addExcludedProviderIfExists(auctionRoutine).also {
                        trackAuctionRoutineStart(it)
                    }
                }
            }
            .flatMap { auctionRoutine ->

                checkIfItShouldNotCache(auctionRoutine).switchIfEmpty(
                    Single.defer {
                        // A new expiration manager replaces the previous one on each caching run.
                        // markBidAsShown and executeCaching's TTL hand-off then talk to this
                        // newest manager.
                        expirationManager = createExpirationManager()

                        // Must happen before executeCaching, because getBidRequest, cacheBidOrFail
                        // and the retry handler all read the routine back with getOrError(adType).
                        routinesRepository.put(auctionRoutine)

                        // executeCaching(N) allows N resubscriptions, so with N = 2 up to three
                        // exchange requests are made.
                        executeCaching(adsConfig.realTimeBiddingConfiguration.auctionMaxRetryAttempts)
                            .map {

                                // Reads the routine from the repository rather than using the
                                // local value, because retries may have stored an updated one with
                                // a new context, extra failing providers and a higher attempt
                                // count. The finished event therefore carries the last attempt's
                                // ids.
                                trackAuctionRoutineFinished(
                                    auctionRoutine = routinesRepository.getOrError(adType),
                                    result = it.toWaterfallExecutionResult(),
                                    reason = it.toAnalyticsString()
                                )

                                it
                            }
                            .onErrorResumeNext { error ->

                                Single.just<AdCacheResult>(AdCacheResultProviderFail(error.message ?: "unknown error"))
                            }
                    }
                )
            }
            .runOnIOReturnsOnIO()

    /**
     * When the exclusion service names a provider for this ad type, the routine starts with it
     * marked as failing; otherwise the routine is returned unchanged.
     */
    private fun addExcludedProviderIfExists(routine: AuctionRoutine): AuctionRoutine =
        providersExclusionService.getExcludedProviderIfExists(adType)?.let { excludedProviderName ->
            routine.addFailingProvider(excludedProviderName)
        } ?: routine

    /**
     * Success here means "do not cache, report this result"; completion means "go ahead" and
     * triggers the switchIfEmpty caching branch in startCache. Checks run in a fixed order:
     * configuration reasons, then an existing valid bid, then the running slot. Only the go-ahead
     * path claims isAuctionRunning, and in the stop paths the routine is never stored in
     * routinesRepository.
     */
    private fun checkIfItShouldNotCache(auctionRoutine: AuctionRoutine): Maybe<AdCacheResult> =
        Maybe.create<AdCacheResult> { emitter ->
            getReasonForNotRunningAuction(auctionRoutine)?.let { reason ->
                logAndSendExchangeDisabledEvent(auctionRoutine, reason).let(emitter::onSuccess)
                // Stopped for a configuration reason: the routine is closed as notFilled with the
                // same reason string that was returned to the caller.
                trackAuctionRoutineFinished(auctionRoutine, WaterfallExecutionResult.notFilled, reason)
                return@create
            }

            // An existing bid short-circuits only if it passes isCachedAndValid: not expired at
            // the current time and its provider still reports a bid cache for this ad type.
            getBid()?.takeIf { isCachedAndValid(it) }?.let {
                log.debug(
                    "Bid is still valid", mapOf(
                        "type" to LogType.EXCHANGE,
                        "bid.adType" to it.adType,
                        "bid.auctionId" to it.auctionId,
                        "bid.placementId" to it.placementId,
                        "bid.providerId" to it.providerId,
                        "bid.waterfallPosition" to it.waterfallPosition
                    )
                )
                // The event is reported as exchange-disabled with the ALREADY_CACHED reason, yet
                // the caller gets a success and the routine finishes as filled.
                trackExchangeDisabledEvent(auctionRoutine, ExchangeDisabledReason.ALREADY_CACHED.reason)
                emitter.onSuccess(AdCacheResultSuccess())
                trackAuctionRoutineFinished(auctionRoutine, WaterfallExecutionResult.filled)
                return@create
            }


            // compareAndSet claims the single running slot for this ad type atomically. It is
            // released in executeCaching's doFinally, also when the caller disposes it.
            if (isAuctionRunning.compareAndSet(false, true)) {
                // Completing without a value lets startCache fall through to the caching branch;
                // every other path calls onSuccess.
                emitter.onComplete()
            } else {
                "Auction for $adType is already running".let { reason ->
                    logAndSendExchangeDisabledEvent(auctionRoutine, reason).let(emitter::onSuccess)
                    trackAuctionRoutineFinished(auctionRoutine, WaterfallExecutionResult.notFilled, reason)
                }
            }
        }

    /**
     * Returns the first failing reason in this order: blank trackingId, RTB disabled, policy
     * rejection, no RTB placements for the ad type; null means every check passed. A null
     * waterfall trackingId becomes "" in createContext and is caught by the first check.
     */
    private fun getReasonForNotRunningAuction(auctionRoutine: AuctionRoutine): String? {
        if (auctionRoutine.cacheContext.trackingId.isBlank()) {
            return "TrackingId is empty for $adType"
        }

        if (isRtbDisabled()) {
            return "RTB configuration is set to inactive"
        }

        // A policy rejection reuses its displayFailedReason string as the auction's reason.
        val policyResult: ShowAdPolicyResult = policyComplianceService.adsEnabled(adType)
        if (policyResult is ShowAdPolicyReject) {
            return policyResult.displayFailedReason.reason
        }

        if (adsConfig.realTimeBiddingConfiguration.hasPlacements(adType).not()) {
            log.debug("found no RTB placement for $adType", mapOf(
                "type" to LogType.EXCHANGE,
                "adType" to adType
                ))
            return DisplayFailedReason.NO_RTB_PLACEMENTS_FOR_AD_TYPE.reason
        }

        return null
    }

    /**
     * Mutates the stored Bid's shown flag in place. With no stored bid, only the expiration
     * manager is notified, and nothing happens if no caching run has created a manager yet.
     */
    fun markBidAsShown() {
        getBid()?.shown = true
        expirationManager?.auctionWasShown()
    }

    /**
     * When RTB is enabled and no bid is stored, the emitter is parked until notifyGotBannerBid
     * completes it. That happens after any exchange response or after the final caching failure.
     * Only one emitter is kept, so a second waiting call replaces the first, and the first can
     * then end only through the timeout, which fails with a TimeoutException. In every other case
     * it completes at once.
     */
    fun waitForBid(): Completable =
        Completable.create { emitter ->
            when {
                isRTBEnabled() && !existsBid(adType) -> bannerBidEmitter = emitter
                else -> emitter.onComplete()
            }
        }.timeout(adsConfig.mediaTypes.bannersConfig.auctionWaitTimeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)


    /**
     * Null when there is no valid cached bid or when the map has no provider for the bid's
     * providerId.
     */
    fun getCacheWaterfallDefinition(): RealTimeBiddingWaterfallDefinition? =
        getCachedBid()?.let { bid ->
            bid
                .getRtbProviderFrom(providers)?.let { rtbProviderService ->
                    bid.toWaterfallDefinition(rtbProviderService)
                }
        }

    /**
     * Unlike getCacheWaterfallDefinition, this skips the validity check and throws
     * IllegalStateException when the bid's provider is missing; it returns null only when no bid
     * is stored.
     */
    fun getBannerRtbWaterfallDefinition(): RealTimeBiddingWaterfallDefinition? =
        getBid()?.let { bid ->
            bid
                .getRtbProviderFrom(providers)
                ?.let(bid::toWaterfallDefinition)
                ?: error("realTimeBiddingProviderService ${getBid()?.providerId} not found")
        }


    /**
     * The first onErrorResumeNext sits before retry, so it runs after every failed attempt. It
     * stores the updated routine and rethrows, and the resubscribed getBidRequest then reads that
     * routine. Trace with retryTimes = 2 and a routine whose retryAttempt starts at 0: the failure
     * at attempt 0 stores attempt 1 (1 <= 2), attempt 1 stores attempt 2 (2 <= 2), and attempt 2
     * stores nothing (3 > 2). Retry is then exhausted and the final handler runs.
     */
    private fun executeCaching(retryTimes: Long): Single<AdCacheResult> =
        getBidRequest()
            .switchIfEmpty(Single.error<Bid>(Throwable("No Bid available")))
            .flatMap { response ->
                checkMissingProvider(response).flatMap { responseBid ->
                    cacheBidOrFail(responseBid).map { result -> Pair(result, responseBid) }
                }
            }
            .doOnSuccess { (_, bid) ->
                expirationManager?.auctionFinishedCaching(bid.ttlInMillis)
            }
            .map { (result, _) ->
                result
            }
            .onErrorResumeNext { error ->
                routinesRepository.getOrError(adType).let { auctionRoutine ->
                    var updatedRoutine = auctionRoutine

                    // Only provider cache failures add the provider to failingProviders. A missing
                    // bid or an unknown provider retries without excluding anything.
                    if (error is RTBProviderFailedToCache) {
                        updatedRoutine = auctionRoutine.addFailingProvider(error.providerId)
                    }

                    // Each stored retry gets a fresh cache context, so a new context id and
                    // timestamp, and therefore new latency baselines for the next attempt's
                    // events.
                    if(updatedRoutine.retryAttempt + 1 <= retryTimes) {
                        routinesRepository.put(
                            updatedRoutine.updateCacheContext(createContext(waterfall)).incrementAttempt()
                        )
                    }

                    // Rethrowing keeps the attempt failed so that retry resubscribes to the whole
                    // chain, starting from a new bid request.
                    throw error
                }
            }
            .retry(retryTimes)
            .onErrorResumeNext { error ->
                notifyGotBannerBid()
                // Runs once all retries are spent. It wakes any waiter and turns the error into a
                // value: the provider's own cache result for RTBProviderFailedToCache, otherwise a
                // generic fail carrying the error message.
                Single.just(
                    (error as? RTBProviderFailedToCache)?.cacheResult
                        ?: AdCacheResultProviderFail(error.message ?: "Error caching provider")
                )
            }
            .doFinally {
                // Placed after retry and the final handler, so the slot stays claimed across every
                // retry attempt and is released once per run.
                isAuctionRunning.set(false)
            }
            .runOnIOReturnsOnIO()

    /**
     * A bid naming a provider that is not in the map fails with a plain Throwable, which retries
     * without marking that provider as failing.
     */
    private fun checkMissingProvider(bid: Bid): Single<Bid> =
        Single
            .create { emitter ->
                if (bid.hasProviderIn(providers).not()) {
                    emitter.onError(Throwable("Provider does not exists or is not imported"))
                } else {
                    emitter.onSuccess(bid)
                }
            }

    /**
     * The emitter is cleared after completing, so later calls, such as one per retry response, do
     * nothing until waitForBid parks a new emitter.
     */
    private fun notifyGotBannerBid() {
        bannerBidEmitter?.onComplete()
        bannerBidEmitter = null
    }

    /**
     * Runs the waterfall associated with this bid.
     */
    private fun cacheBidOrFail(bid: Bid): Single<AdCacheResult> {

        // Throwing here inside the flatMap chain becomes an error signal that is retried with this
        // provider excluded.
        val provider = bid.getRtbProviderFrom(providers) ?: throw RTBProviderFailedToCache(
            bid.providerId,
            AdCacheResultProviderFail("realTimeBiddingProviderService ${bid.providerId} not found")
        )

        // Read at call time so the cache id and routine id belong to the current attempt.
        val auctionRoutine = routinesRepository.getOrError(adType)

        // The result is tied to the current routine and context through cacheId and
        // auctionRoutineId; position, trackingId and segment come from the bid and the
        // configuration.
        return doCacheWaterfallDefinition(
            WaterfallDefinitionInformation(
                definition = bid.toWaterfallDefinition(provider),
                waterfallPosition = bid.waterfallPosition,
                waterfallSize = waterfall.size(),
                trackingId = adsConfig.getTrackingId(adType),
                segment = adsConfig.segments.getSegmentForAdType(adType)
            ),
            cacheId = auctionRoutine.cacheContext.id,
            auctionRoutineId = auctionRoutine.id
        )
            .map { result ->
                when (result) {
                    is AdCacheResultSuccess -> result
                    else -> throw RTBProviderFailedToCache(
                        bid.providerId,
                        result
                    )
                }
            }
    }

    /**
     * Logs the reason, emits the exchange-disabled event, and returns the fail result that
     * checkIfItShouldNotCache passes to its emitter.
     */
    private fun logAndSendExchangeDisabledEvent(auctionRoutine: AuctionRoutine, reason: String): AdCacheResult {
        log.debug("exchange disabled", mapOf(
            "type" to LogType.EXCHANGE,
            "reason" to reason
        ))

        trackExchangeDisabledEvent(auctionRoutine, reason)
        return AdCacheResultProviderFail(reason)
    }

    /**
     * The bid is saved as a side effect before filtering. No-bid and error responses become an
     * empty Maybe, which executeCaching turns into a "No Bid available" error. createBid runs
     * again downstream and reads the timer again, so the emitted Bid carries its own
     * createdAt.
     */
    private fun getBidRequest(): Maybe<Bid> =
        deviceInfoService
            .get()
            .flatMapMaybe { deviceInfo ->

                val auctionRoutine = routinesRepository.getOrError(adType)

                // Providers that failed in earlier attempts or were excluded at start are sent so
                // the exchange can leave them out.
                val bidRequest = createBidRequest(adType, auctionRoutine.cacheContext.trackingId, deviceInfo, auctionRoutine.failingProviders)

                return@flatMapMaybe exchangeService
                    .requestBid(bidRequest)
                    .doOnSubscribe {
                        // Fires on each subscription, so every retry attempt produces its own
                        // request event.
                        trackAuctionRequestEvent(auctionRoutine, bidRequest)
                    }
                    .doOnSuccess { response ->
                        when (response) {
                            is GetBidResponseWithBidAvailable   -> {
                                saveBid(adType, createBid(response.bidResponse))
                                trackExchangeSuccessWithBidEvent(auctionRoutine, response.bidResponse)
                            }
                            is GetBidResponseWithNoBidAvailable -> {
                                // A no-bid response leaves the stored bid untouched and is then
                                // filtered out as empty.
                                trackExchangeSuccessWithNoBidEvent(auctionRoutine, response.auctionId)
                            }
                            is GetBidResponseError              -> {
                                trackExchangeLatencyFailedEvent(auctionRoutine, response.error)
                            }
                        }

                        // Runs for every response kind, including error responses, so a waiting
                        // banner is released even when no bid arrives.
                        notifyGotBannerBid()
                    }
                    .filter { it is GetBidResponseWithBidAvailable }
                    .map { it as GetBidResponseWithBidAvailable }
                    .map { createBid(it.bidResponse) }
                    .onErrorResumeNext(Function<Throwable, MaybeSource<out Bid>> { error ->

                        when (error) {
                            is MissingPlacementIdException -> {
                                // A missing placement id stays an error and goes through the retry
                                // path; every other error is logged and becomes empty, which
                                // executeCaching turns into "No Bid available".
                                log.warning("placement id not found for auction winner", mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "providerId" to error.providerId,
                                    "adType" to error.adType
                                ))

                                Maybe.error(error)
                            }

                            else                           -> {
                                log.error("unknown error", mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "error" to error
                                ), error = error)
                                Maybe.empty()
                            }
                        }
                    })
            }


    /**
     * Creates the [BidRequest] to be sent to the exchange.
     *
     * Creates the request using only the providers containing placement ids.
     * If no providers are found, still creates the request with empty data.
     */
    private fun createBidRequest(
        adType: AdType,
        trackingId: String,
        deviceInfo: DeviceInfo,
        failingProviders: Set<String>
    ): BidRequest {

        // Session data is read once per request and used for user data, the session field and the
        // segmentation tags.
        val sessionInfo = sessionService.get()

        // The build number falls back to Constants.BUILD_NUMBER_DEFAULT_VALUE when the device
        // reports no build version.
        val appConfig = BidRequestAppConfig(
            publisherId = adsConfig.publisherId,
            applicationId = adsConfig.applicationId,
            sdkProvider = adsConfig.sdkProvider,
            sdkVersion = deviceInfo.sdkVersion,
            applicationVersion = deviceInfo.appVersion,
            buildNumber = (deviceInfo.buildVersion ?: Constants.BUILD_NUMBER_DEFAULT_VALUE).toString()
        )

        // customUserId falls back to firstInstallId when the session has no custom user id.
        val userData = BidRequestUserData(
            sessionId = sessionInfo.sessionId,
            installId = sessionInfo.firstInstallId,
            userType = sessionInfo.userType,
            gdprConsent = regulationConsentService.gdprConsent,
            coppaStatus = regulationConsentService.coppaStatus,
            customUserId = sessionInfo.customUserId ?: sessionInfo.firstInstallId,
            idfa = deviceInfo.idForAdvertiser
        )

        val hardwareDetails = BidRequestDeviceInfo(deviceInfo)

        // providersData includes only providers with placements in the configuration; see
        // getProvidersData.
        val auctionData = BidRequestAuction(
            adType = adType,
            appConfig = appConfig,
            userData = userData,
            deviceInfo = hardwareDetails,
            providersData = getProvidersData(adsConfig, adType),
            session = sessionInfo,
            testModeActive = adsConfig.isTestModeActive(),
            segmentId = adsConfig.segments.getSegmentForAdType(adType).id,
            failingProviders = failingProviders,
            customSegmentationTags = sessionInfo.customSegmentationTags,
            experiments = adsConfig.experiments
        )

        return BidRequest(trackingId, auctionData)
    }


    /**
     * The timestamp taken here is the start point for the latency timeOut in the exchange events,
     * and a null waterfall trackingId is stored as "".
     */
    private fun createContext(waterfall: Waterfall) =
        BidCacheContext(
            uuidGenerator.next(),
            timer.currentTimeMillis(),
            null,
            waterfall.adType,
            waterfall.trackingId.orEmpty()
        )

    /**
     * Reports the routine's start with the waterfall size as the provider count.
     */
    private fun trackAuctionRoutineStart(auctionRoutine: AuctionRoutine) {
        val auctionStartedEvent = AuctionRoutineStartEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = auctionRoutine.cacheContext.trackingId,
            contextId = auctionRoutine.cacheContext.id,
            numProviders = waterfall.size(),
            source = auctionRoutine.source,
            segment = waterfall.segment
        )
        eventBus.onNext(auctionStartedEvent)
    }

    /**
     * The reason is left null for the filled outcomes.
     */
    private fun trackAuctionRoutineFinished(auctionRoutine: AuctionRoutine, result: WaterfallExecutionResult, reason: String? = null) {
        val event = AuctionRoutineFinishedEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = auctionRoutine.cacheContext.trackingId,
            contextId = auctionRoutine.cacheContext.id,
            numProviders = waterfall.size(),
            source = auctionRoutine.source,
            result = result,
            segment = waterfall.segment,
            reason = reason
        )
        eventBus.onNext(event)
    }


    private fun trackAuctionRequestEvent(auctionRoutine: AuctionRoutine, bidRequest: BidRequest) {
        val event = AuctionRequestEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = auctionRoutine.cacheContext.trackingId,
            cacheId = auctionRoutine.cacheContext.id,
            waterfallSize = waterfall.size(),
            source = auctionRoutine.source,
            failingProviders = bidRequest.auction.failingProviders,
            segment = waterfall.segment
        )
        eventBus.onNext(event)
    }

    /**
     * An unknown placement is only logged; the event is still sent with an empty placementId.
     * timeOut is measured from the context timestamp: context created at 1000 ms and response at
     * 1350 ms gives 350.
     */
    private fun trackExchangeSuccessWithBidEvent(auctionRoutine: AuctionRoutine, bidResponse: BidResponse) {
        val placementId = adsConfig.placementIdFor(bidResponse.providerId, adType).orEmpty()
        if (placementId.isEmpty()) {
            log.warning("no placement id in bid", mapOf(
                    "type" to LogType.EXCHANGE,
                    "provider" to bidResponse.providerId,
                    "adType" to bidResponse.adType,
                    "auctionId" to bidResponse.auctionId
                ))
        }
        val event = ExchangeLatencySuccessEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = auctionRoutine.cacheContext.trackingId,
            contextId = auctionRoutine.cacheContext.id,
            numProviders = waterfall.size(),
            providerId = bidResponse.providerId,
            placementId = placementId,
            waterfallPos = bidResponse.waterfallPosition,
            requestFrom = ExchangeEndpoints.merge,
            timeOut = timer.currentTimeMillis() - auctionRoutine.cacheContext.timestamp,
            auctionId = bidResponse.auctionId,
            source = auctionRoutine.source,
            segment = waterfall.segment

        )
        eventBus.onNext(event)
    }

    private fun trackExchangeSuccessWithNoBidEvent(auctionRoutine: AuctionRoutine, auctionId: String) {
        // Uses the waterfall's trackingId rather than the routine's context value, with fixed
        // placeholder provider and placement values and position 0.
        val event = ExchangeLatencySuccessEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = waterfall.trackingId.orEmpty(),
            contextId = auctionRoutine.cacheContext.id,
            numProviders = waterfall.size(),
            providerId = "no_provider",
            placementId = "no_placement_id",
            waterfallPos = 0,
            requestFrom = ExchangeEndpoints.merge,
            timeOut = timer.currentTimeMillis() - auctionRoutine.cacheContext.timestamp,
            auctionId = auctionId,
            source = auctionRoutine.source,
            segment = waterfall.segment
        )
        eventBus.onNext(event)
    }

    private fun trackExchangeLatencyFailedEvent(auctionRoutine: AuctionRoutine, throwable: Throwable) {
        // Sent for exchange error responses; timeOut is measured from the current context's
        // timestamp as in the success events.
        val event = ExchangeLatencyFailedEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = waterfall.trackingId.orEmpty(),
            contextId = auctionRoutine.cacheContext.id,
            numProviders = waterfall.size(),
            requestFrom = ExchangeEndpoints.merge,
            throwable = throwable,
            timeOut = timer.currentTimeMillis() - auctionRoutine.cacheContext.timestamp,
            source = auctionRoutine.source,
            segment = waterfall.segment
        )
        eventBus.onNext(event)
    }

    /**
     * Shared by the configuration stop, the already-cached stop and the already-running stop, each
     * with its own reason string.
     */
    private fun trackExchangeDisabledEvent(auctionRoutine: AuctionRoutine, reason: String) {
        val event = ExchangeDisabledEvent(
            routineId = auctionRoutine.id,
            adType = adType,
            trackingId = auctionRoutine.cacheContext.trackingId,
            contextId = auctionRoutine.cacheContext.id,
            numProviders = waterfall.size(),
            requestFrom = ExchangeEndpoints.merge,
            reason = reason,
            source = auctionRoutine.source,
            segment = waterfall.segment
        )
        eventBus.onNext(event)
    }

    /**
     * createdAt comes from the timer at call time, placementId is "" when the configuration has
     * none for the provider and ad type, and the TTL comes from getTtlFromBidResponse.
     */
    private fun createBid(response: BidResponse) =
        Bid(
            auctionId = response.auctionId,
            adType = response.adType,
            payload = response.payload,
            mediaType = response.mediaType,
            providerId = response.providerId,
            placementId = adsConfig.placementIdFor(response.providerId, response.adType).orEmpty(),
            waterfallPosition = response.waterfallPosition,
            createdAt = timer.currentTimeMillis(),
            impressionPayload = response.impressionPayload,
            ttlInMillis = getTtlFromBidResponse(response),
            rendererType = response.rendererType,
            bidId = response.bidId
        )


    /**
     * Keeps providers whose name has placements in the configuration and drops those whose
     * getProviderData returns null for this ad type.
     */
    private fun getProvidersData(adsConfig: AdsConfig, adType: AdType) =
        providers
            .filter { (providerName, _) ->
                adsConfig.hasPlacements(providerName)
            }
            .mapNotNull { (_, provider) ->
                provider.getProviderData(adType)
            }

    private fun isRtbDisabled() =
        adsConfig.isRtbDisabled

    /**
     * True only when the waterfall has a non-blank trackingId and the RTB configuration status is
     * ACTIVE; this is separate from the isRtbDisabled flag.
     */
    private fun isRTBEnabled() =
        with(adsConfig.realTimeBiddingConfiguration) {
            !waterfall.trackingId.isNullOrBlank() &&
                !waterfall.trackingId.isNullOrEmpty() &&
                status == AdsStatus.ACTIVE
        }


    /**
     * True only when a bid is stored, not expired and still cached by its provider.
     */
    fun hasCache(): Boolean =
        getBid()?.takeIf { isCachedAndValid(it) } != null

    /**
     * Both conditions are required; a provider missing from the map counts as having no cache.
     */
    private fun isCachedAndValid(bid: Bid): Boolean =
        bid.isValid(timer.currentTimeMillis()) && providerHasCache(bid)


    private fun providerHasCache(bid: Bid) =
        bid.getRtbProviderFrom(providers)?.hasBidCache(adType) ?: false

    /**
     * Checks validity first and then reads the stored bid again.
     */
    fun getCachedBid(): Bid? =
        if (hasCache()) getBid() else null

    /**
     * Controls the lifecycle of the [Auction]
     */
    private fun createExpirationManager() =
        expirationManagerFactory.create(this, eventBus)

    /**
     * A positive numeric TTL from the response wins; "" or a value at or below zero uses the
     * configured default. For example, "5000" gives 5000, while "0" gives
     * auctionExpirationInMilliseconds. A non-empty, non-numeric string makes toLong throw
     * NumberFormatException.
     */
    private fun getTtlFromBidResponse(response: BidResponse): Long {
        val defaultTtl = adsConfig.realTimeBiddingConfiguration.auctionExpirationInMilliseconds
        return if (response.ttlInMillis != "" && response.ttlInMillis.toLong() > 0L) {
            response.ttlInMillis.toLong()
        } else {
            defaultTtl.toLong()
        }
    }

}
