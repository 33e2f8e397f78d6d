/*
 * Creates and stores one auction for each enabled ad type, then starts their caches one after
 * another. invoke first runs createAuctions, which checks rewarded video, interstitial and banner
 * in turn against adsConfig. For each enabled type it builds an Auction that shares the same
 * injected services and repositories, and saves it under that type. The returned array comes from
 * getAllAuctions, so it reflects what the auction repository holds. Each auction's startCache is
 * then turned into a Completable and run in sequence.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.AdType.BANNER
import com.brirarix.libs.ads.core.domain.AdType.INTERSTITIAL
import com.brirarix.libs.ads.core.domain.AdType.REWARDED_VIDEO
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer

import io.reactivex.Completable
import io.reactivex.rxkotlin.toObservable

/**
 * Kept open with a protected open createAuctions, so a subclass can change which auctions are made
 * while invoke keeps the same caching sequence.
 */
open class InitializeAuctions(
        private val deviceInfoService: DeviceInfoService,
        private val exchangeService: ExchangeService,
        private val adsConfig: AdsConfig,
        private val providers: Map<String, RealTimeBiddingProviderService>,
        private val timer: Timer,
        private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
        private val sessionService: SessionService,
        private val regulationConsentService: RegulationConsentService,
        private val uuidGenerator: UUIDGenerator,
        private val eventBus: EventBus,
        private val policyComplianceService: PolicyComplianceService,
        private val waterfalls: Waterfalls,
        private val auctionRoutinesRepository: AuctionRoutinesRepository,
        private val auctionProvidersExclusionService: AuctionProvidersExclusionService,
        private val saveAuction: SaveAuction,
        private val getAllAuctions: GetAllAuctions,
        private val getBid: GetBid,
        private val saveBid: SaveBid,
        private val existsBid: ExistsBid
) {
    /**
     * createAuctions runs as soon as invoke is called, not on subscription. concatMapCompletable
     * subscribes to each cache Completable only after the previous one completes, so caches start
     * one at a time. If one fails, the remaining ones are not started and the error is passed on.
     * With an empty array the result completes at once.
     */
    operator fun invoke(): Completable {
        return createAuctions()
            .toObservable()
            .concatMapCompletable { auction -> auction.startCache(CacheExecutionSource.initialization).toCompletable() }
    }

    protected open fun createAuctions(): Array<Auction> {

        // A disabled type gets no new auction, and nothing is saved for it here.
        if (adsConfig.adTypeEnabled(REWARDED_VIDEO)) {
            saveAuction.invoke(REWARDED_VIDEO, createAuction(REWARDED_VIDEO))
        }

        if (adsConfig.adTypeEnabled(INTERSTITIAL)) {
            saveAuction.invoke(INTERSTITIAL, createAuction(INTERSTITIAL))
        }

        if (adsConfig.adTypeEnabled(BANNER)) {
            saveAuction.invoke(BANNER, createAuction(BANNER))
        }

        // Returns whatever getAllAuctions holds, which can include auctions not created in this
        // call.
        return getAllAuctions.invoke()
    }

    /**
     * Each ad type gets its own waterfall from waterfalls.getWaterfallFor.
     */
    private fun createAuction(adType: AdType) =
        Auction(
            adType,
            adsConfig,
            exchangeService,
            deviceInfoService,
            providers,
            timer,
            doCacheWaterfallDefinition,
            sessionService,
            regulationConsentService,
            uuidGenerator,
            eventBus,
            waterfalls.getWaterfallFor(adType),
            policyComplianceService,
            routinesRepository = auctionRoutinesRepository,
            providersExclusionService = auctionProvidersExclusionService,
            getBid = getBid,
            existsBid = existsBid,
            saveBid = saveBid
        )
}
