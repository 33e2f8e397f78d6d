/*
 * Reports to the exchange service when a cached auction bid has won against the waterfall. start
 * subscribes to the domain event bus and reacts only to WaterfallCacheRoutineFinishEvent. For that
 * event's ad type it looks up the cached bid through getAuction, and if
 * shouldNotifyWonOnTheWaterfall accepts it, notifyWonOnWaterfall builds a NotificationRequest and
 * sends it. The request draws on device info, session data, config and consent state. Both
 * subscriptions are kept with addToSubscriptions, and a failed send is only logged.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.libs.ads.core.domain.auctions.Bid
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineFinishEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils.addToSubscriptions

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

class ExchangeEventsListener(
    private val eventBus: Observable<DomainEvent>,
    private val deviceInfoService: DeviceInfoService,
    private val sessionService: SessionService,
    private val exchangeService: ExchangeService,
    private val adsConfig: AdsConfig,
    private val timer: Timer,
    private val regulationConsentService: RegulationConsentService,
    private val getAuction: GetAuction
) {

    private val log = Logger(ExchangeEventsListener::class, LoggingPackage.EXCHANGE)

    /**
     * The block runs again on each subscription to the returned Completable, and each run adds one
     * more bus subscription, so every extra subscription means every event is handled one more
     * time.
     */
    fun start(): Completable = Completable.fromCallable {

        eventBus
            .subscribe { event ->
                if (event is WaterfallCacheRoutineFinishEvent) {
                    // If getAuction has no auction for the ad type, or that auction has no cached
                    // bid, the ?. chain stops and nothing is sent.
                    getAuction.invoke(event.adType)
                        ?.getCachedBid()
                        ?.let { bid ->
                            if (shouldNotifyWonOnTheWaterfall(event, bid)) {
                                // Worked check: with result filled, bid position 2 and last
                                // visited position 5, 2 < 5, so it notifies; with result filled,
                                // bid position 5 and last visited 3, it does not; any result other
                                // than filled notifies whatever the positions.
                                notifyWonOnWaterfall(event, bid)
                            }
                        }

                }
            }
            .addToSubscriptions()

    }

    // The cached bid won unless the waterfall got filled at or before the bid's position
    internal fun shouldNotifyWonOnTheWaterfall(
        event: WaterfallCacheRoutineFinishEvent,
        bid: Bid
    ) = event.cacheRoutineResult != WaterfallExecutionResult.filled
            || bid.waterfallPosition < event.lastVisitedPositionInWaterfall

    /**
     * Device info arrives asynchronously, and the request is built only once it is available; an
     * error goes to the log and is not passed to the caller.
     */
    internal fun notifyWonOnWaterfall(event: WaterfallCacheRoutineFinishEvent,
                                      bid: Bid) {
        deviceInfoService.get().flatMapCompletable { deviceInfo ->
            with(sessionService.get()) {
                // The session object, consent values and timestamp are read when device info
                // arrives, not when the event fired; the user id falls back to firstInstallId when
                // customUserId is null, and the timestamp is sent as a millisecond string.
                exchangeService.notifyWonOnTheWaterfall(
                    NotificationRequest(
                        bid.auctionId,
                        adsConfig.publisherId,
                        adsConfig.applicationId,
                        adsConfig.sdkProvider,
                        deviceInfo.sdkVersion,
                        Platform.Android,
                        bid.providerId,
                        bid.adType,
                        event.cacheId,
                        timer.currentTimeMillis().toString(),
                        firstInstallId,
                        sessionId,
                        userType,
                        customSegmentationTags,
                        regulationConsentService.gdprConsent,
                        regulationConsentService.coppaStatus,
                        customUserId ?: firstInstallId,
                        bid.impressionPayload,
                        adsConfig.segments.getSegmentForAdType(bid.adType).id,
                        deviceInfo.brirarixId,
                        deviceInfo.appSetId,
                        deviceInfo.idForAdvertiser,
                        adsConfig.experiments
                    )
                )
            }
        }.subscribeBy(
            onError = { log.error("Notify won on the waterfall to exchange failed",
                mapOf("type" to LogType.EXCHANGE_ERROR), it) },
            onComplete = { log.debug("Notify won on the waterfall to exchange succeeded",
                mapOf("type" to LogType.EXCHANGE)) }

        ).addToSubscriptions()
    }
}
