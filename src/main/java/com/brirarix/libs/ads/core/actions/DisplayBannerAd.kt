/*
 * Shows one banner by trying the providers of a waterfall in order until one reports that its view
 * started. invoke waits for a real-time bid on the banner auction when there is one, merges cached
 * entries into the transaction and then calls traverseWaterfallAndShow. Any failure on that path
 * restarts the walk with the unmerged transaction. Each provider attempt goes through tryShow,
 * which races the provider's show events against a request timeout. trackViewEvents turns each
 * event into an EventBus message and, for real-time-bidding providers that start, sends an
 * impression notice to the exchange.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallDefinition
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.banner.DisplayBannerResult
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.providers.AdShowFailedEvent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultRejected
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultSuccess
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.domain.toBannerPreloadRoutineFinished
import com.brirarix.libs.ads.core.domain.toBannerPreloadRoutineStart
import com.brirarix.libs.ads.core.domain.toDisplayBannerResult
import com.brirarix.libs.ads.core.domain.toVideoNoRewardedEvent
import com.brirarix.libs.ads.core.domain.toVideoRewardedEvent
import com.brirarix.libs.ads.core.domain.toViewClickEvent
import com.brirarix.libs.ads.core.domain.toViewClosedEvent
import com.brirarix.libs.ads.core.domain.toViewCompletedEvent
import com.brirarix.libs.ads.core.domain.toViewErrorEvent
import com.brirarix.libs.ads.core.domain.toViewRequestEvent
import com.brirarix.libs.ads.core.domain.toViewStartEvent
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersData
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable
import java.util.concurrent.TimeUnit

/**
 * Holds no mutable state of its own; each call builds a new Rx chain, and long-lived side
 * subscriptions are handed to RxUtils.addToSubscriptions.
 */
internal class DisplayBannerAd(
    private val waterfall: Waterfall,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val exchangeService: ExchangeService,
    private val getAdsConfig: GetAdsConfig,
    private val sessionService: SessionService,
    private val deviceInfoService: DeviceInfoService,
    private val regulationConsentService: RegulationConsentService,
    private val getAuction: GetAuction,
    private val mergeWaterfallService: MergeWaterfallService
) {

    private val logger = Logger(DisplayBannerAd::class, LoggingPackage.DISPLAY)

    operator fun invoke(
        bannerPreloadTransaction: BannerPreloadTransaction,
        banner: Banner,
        rotationCount: Int
    ): Single<DisplayBannerResult> {
        // If getAuction returns null, or waitForBid yields null, the final elvis skips the bid and
        // merge steps and traverses with the caller's transaction unchanged.
        return getAuction.invoke(AdType.BANNER)?.waitForBid()
            ?.andThen(
                Maybe.create<BannerPreloadTransaction> { emitter ->
                    when (val result = mergeWaterfallService.mergeEntries(AdType.BANNER)) {
                        is MergeWaterfallResultSuccess -> {
                            // On success the traversal walks the merged entry list instead of the
                            // waterfall's own definitions.
                            emitter.onSuccess(
                                bannerPreloadTransaction.withMergedCachedEntries(result.waterfallEntries)
                            )
                        }
                        is MergeWaterfallResultRejected -> {
                            // On rejection the transaction has no merged entries, so the traversal
                            // falls back to bannerWaterfall.definitions.
                            emitter.onSuccess(bannerPreloadTransaction)
                        }
                    }
                }
                    .flatMapSingle { modifiedTransaction ->
                        traverseWaterfallAndShow(
                            modifiedTransaction,
                            waterfall,
                            banner,
                            rotationCount
                        )
                    }
            )
            ?.onErrorResumeNext {
                // Any error from waiting for the bid, from merging or from the traversal on the
                // merged transaction lands here. It starts a second full traversal with the
                // original transaction.
                traverseWaterfallAndShow(
                    bannerPreloadTransaction,
                    waterfall,
                    banner,
                    rotationCount
                )
            }
            ?: traverseWaterfallAndShow(
                bannerPreloadTransaction,
                waterfall,
                banner,
                rotationCount
            )
    }

    private fun traverseWaterfallAndShow(
        transaction: BannerPreloadTransaction,
        bannerWaterfall: Waterfall,
        banner: Banner,
        rotationCount: Int
    ): Single<DisplayBannerResult> {
        // This is the per-provider wait, applied to each definition, not a budget for the whole
        // waterfall.
        val requestTimeout = timeoutForMAXOrDefault(transaction.requestTimeout)
        val waterfallDefinitionsObservable = transaction.mergedCachedEntries
            ?.entries
            ?.map { it.originalWaterfallEntry }
            ?.toObservable()
            ?: bannerWaterfall.definitions.toObservable()

        // Published when this method runs, not when the returned Single is subscribed.
        eventBus.onNext(transaction.toBannerPreloadRoutineStart(rotationCount))
        // concatMap tries definitions one at a time and moves on only when the current attempt
        // completes. takeUntil stops the walk at the first ViewStarted and disposes the rest, and
        // skipWhile drops all earlier attempts. If no provider starts, for example when every
        // definition errors or the list is empty, first emits the transaction with its events
        // removed. Example: A errors, then B starts, so the result is B's started transaction.
        return waterfallDefinitionsObservable.concatMap { definition ->
            val updatedTransaction = updateTransaction(definition, transaction)
            // A provider that sends nothing except ViewRequest within requestTimeout ms loses the
            // amb to a synthetic ViewError carrying PROVIDER_TIMEOUT_REASON, which is then tracked
            // like a real error.
            this.tryShow(definition, updatedTransaction, banner)
                .filter { it.adShowEvents.last().adShowEventName != AdShowEventName.ViewRequest }
                .ambWith(
                    Observable.just(
                        updatedTransaction.addShowEvent(AdShowEvent.viewError(Constants.PROVIDER_TIMEOUT_REASON))
                    )
                        .delay(requestTimeout, TimeUnit.MILLISECONDS)
                )
        }
            .doOnNext { trackViewEvents(it) }
            .takeUntil { it.adShowEvents.last().adShowEventName == AdShowEventName.ViewStarted }
            .skipWhile { it.adShowEvents.last().adShowEventName != AdShowEventName.ViewStarted }
            .first(transaction.withoutEvents())
            .doOnSuccess { transaction ->
                eventBus.onNext(
                    transaction.toBannerPreloadRoutineFinished(rotationCount)
                )
            }
            .map { it.toDisplayBannerResult() }
    }

    /**
     * The index comes from the class's waterfall field, not from the list being traversed, so
     * merged entries are looked up in the constructor's waterfall.
     */
    internal fun updateTransaction(
        waterfallDefinition: WaterfallDefinition,
        transaction: BannerPreloadTransaction
    ): BannerPreloadTransaction =
        transaction.withWaterfall(
            waterfall,
            waterfallDefinition,
            waterfall.indexOf(waterfallDefinition)
        )

    /**
     * Returns each show event the provider emits as a copy of the transaction with that event
     * appended.
     */
    internal fun tryShow(
        waterfallDefinition: WaterfallDefinition,
        bannerPreloadTransaction: BannerPreloadTransaction,
        banner: Banner
    ): Observable<BannerPreloadTransaction> {
        // defer makes sure the ViewRequest event and the showBanner call happen only on
        // subscription, once for each attempt.
        return Observable.defer {
            trackViewEvents(bannerPreloadTransaction.addShowEvent(AdShowEvent.viewRequest()))

            // A thrown exception becomes a ViewError event. If the exception has no message, a
            // fallback message naming the provider id is used. replay().autoConnect() connects on
            // the first subscriber, the side subscription below. That means showBanner runs once,
            // and events emitted before the returned stream subscribes are replayed to it.
            val showEvent = RxUtils.runOnMainThreadReturnsOnIO(
                waterfallDefinition.showBanner(
                    bannerPreloadTransaction.location,
                    banner
                )
            )
                .onErrorReturn { ex ->
                    AdShowEvent.viewError(
                        ex.message
                            ?: "provider ${waterfallDefinition.providerId} had an exception trying to show a banner"
                    )
                }
                .replay()
                .autoConnect()

            // This subscription outlives the main chain's disposal at ViewStarted, so clicks,
            // closes and completions that come after the start are still tracked.
            RxUtils.addToSubscriptions(
                showEvent.filter {
                    // ViewStarted and ViewError are left out here because the traversal's doOnNext
                    // already tracks every emitted transaction, including these two.
                    it.adShowEventName != AdShowEventName.ViewStarted &&
                        it.adShowEventName != AdShowEventName.ViewError
                }.subscribe { trackViewEvents(bannerPreloadTransaction.addShowEvent(it)) }
            )

            showEvent.map { bannerPreloadTransaction.addShowEvent(it) }
        }
    }

    /**
     * Only the last event is looked at, so adShowEvents must not be empty. Each call publishes at
     * most one EventBus message.
     */
    internal fun trackViewEvents(transaction: BannerPreloadTransaction): Unit {
        val event = transaction.adShowEvents.last()

        logger.debug("AdShowEvent", mapOf("type" to LogType.DISPLAY, "event" to event.adShowEventName))
        when (event.adShowEventName) {
            AdShowEventName.ViewStarted -> {
                // The impression notice goes to the exchange only when the definition uses
                // real-time bidding. It is sent before the start event is published.
                transaction.waterfallDefinition?.takeIf { it.isRealTimeBidding }?.let {
                    notifyImpression(transaction)
                }
                eventBus.onNext(transaction.toViewStartEvent(timer.currentTimeMillis()))
            }
            AdShowEventName.ViewRequest -> {
                eventBus.onNext(transaction.toViewRequestEvent())
            }
            AdShowEventName.ViewCompleted -> {
                eventBus.onNext(transaction.toViewCompletedEvent(null))
            }
            AdShowEventName.ViewClicked -> {
                eventBus.onNext(transaction.toViewClickEvent())
            }
            AdShowEventName.VideoRewarded -> {
                eventBus.onNext(transaction.toVideoRewardedEvent())
            }
            AdShowEventName.VideoNotRewarded -> {
                eventBus.onNext(transaction.toVideoNoRewardedEvent())
            }
            AdShowEventName.ViewError -> {
                // reason stays null when the event is not an AdShowFailedEvent.
                val errorReason = (event as? AdShowFailedEvent)?.reason
                eventBus.onNext(transaction.toViewErrorEvent(timer.currentTimeMillis(), errorReason))
            }
            AdShowEventName.ViewClosed -> {
                eventBus.onNext(transaction.toViewClosedEvent(timer.currentTimeMillis(), null))
            }
            else -> { /* no op */ }
        }
    }

    /**
     * Runs as a fire-and-forget call. Failures are logged and never reach the display chain, and
     * the subscription is kept by RxUtils.
     */
    private fun notifyImpression(transaction: BannerPreloadTransaction) {
        RxUtils.addToSubscriptions(
            deviceInfoService.get().flatMapCompletable { device ->
                val session = sessionService.get()
                // Session and config are read when device info arrives, not when the notice is
                // scheduled.
                val config = getAdsConfig()

                // When no custom user id is set, firstInstallId is sent in its place.
                exchangeService.notifyImpression(
                    NotificationRequest(
                        transaction.auctionId,
                        config.publisherId,
                        config.applicationId,
                        config.sdkProvider,
                        device.sdkVersion,
                        Platform.Android,
                        transaction.providerId,
                        transaction.adType,
                        transaction.opportunityId,
                        transaction.clientTimestamp,
                        session.firstInstallId,
                        session.sessionId,
                        session.userType,
                        session.customSegmentationTags,
                        regulationConsentService.gdprConsent,
                        regulationConsentService.coppaStatus,
                        session.customUserId ?: session.firstInstallId,
                        transaction.impressionPayload,
                        config.segments.getSegmentForAdType(transaction.adType).id,
                        device.brirarixId,
                        device.appSetId,
                        device.idForAdvertiser,
                        config.experiments
                    )
                )
            }
                .subscribeBy(
                    onError = {
                        logger.error(
                            "Notify impression to exchange failed",
                            mapOf(
                                "type" to LogType.EXCHANGE_ERROR
                            ),
                            it
                        )
                    },
                    onComplete = {
                        logger.debug(
                            "Notify impression was sent to exchange",
                            mapOf("type" to LogType.EXCHANGE)
                        )
                    }
                )
        )
    }

    // Waterfalls containing AppLovin MAX use a fixed 60 s timeout instead of the request timeout
    private fun timeoutForMAXOrDefault(defaultTimeout: Long): Long {
        // Checks the constructor's waterfall, so merged cached entries do not affect which timeout
        // is chosen.
        val containsMax = waterfall.definitions.any {
            it.providerId == ProvidersData.APPLOVIN_MEDIATION
        }
        return if (containsMax) Constants.BANNER_TIMEOUT_WITH_MAX else defaultTimeout
    }

}
