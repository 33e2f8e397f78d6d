/*
 * Listens to the domain event stream and turns display, display-failure and auction-expiry events
 * into recache work. Banners only get their current auction recached. Other ad types go through
 * reCacheAdtype, which recaches the auction first and then restarts the waterfall cache. Every
 * resulting subscription is handed to RxUtils.addToSubscriptions rather than held here, and
 * nothing is handled until start is called.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallRoutineExecutor
import com.brirarix.libs.ads.core.domain.WaterfallsRepo
import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.events.AuctionExpiredEvent
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DisplayFailedEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * Starts listening for domain events that means the ads cached should be invalidated and requests them again.
 */
class RecacheService(private val domainEventObservable: Observable<DomainEvent>,
                              private val waterfallsRepo: WaterfallsRepo,
                              private val getAuction: GetAuction,
                              private val waterfallRoutineExecutor: WaterfallRoutineExecutor) {

    private val log = Logger(RecacheService::class, LoggingPackage.RE_CACHE)


    fun start() {
        // Any event type not matched below is ignored.
        val disposable = domainEventObservable.subscribe {
            val map = mapOf("type" to LogType.CACHE, "event" to it)

            when(it) {
                is DisplayEvent -> {
                    // Non-banner ads recache only when their view closes, e.g. an interstitial
                    // ViewClosed recaches its auction and then its waterfall.
                    if (it.adType != AdType.BANNER && it.type == AdShowEventName.ViewClosed) {
                        log.debug( "ViewClosed re-caching", map)
                        reCacheAdtype(it.adType)
                    }
                    // Banners recache when the view starts instead, and only their auction; the
                    // waterfall is not restarted.
                    if (it.adType == AdType.BANNER && it.type == AdShowEventName.ViewStarted) {
                        log.debug( "ViewStarted re-caching", map)
                        RxUtils.addToSubscriptions(reCacheAuctionByAdType(it.adType).subscribe())
                    }
                }
                is DisplayFailedEvent -> {
                    log.debug( "DisplayFailedEvent re-caching", map)
                    // A failed banner display takes the same auction-only path as ViewStarted,
                    // while any other ad type takes the full auction-plus-waterfall path.
                    if (it.adType == AdType.BANNER) {
                        RxUtils.addToSubscriptions(reCacheAuctionByAdType(it.adType).subscribe())
                    } else {
                        reCacheAdtype(it.adType)
                    }
                }
                is AuctionExpiredEvent -> {
                    log.debug( "AuctionExpiredEvent re-caching", map)
                    // The expired auction is recached directly, tagged bidExpired, with no ad-type
                    // lookup and no waterfall restart.
                    RxUtils.addToSubscriptions(reCacheAuction(it.auction, CacheExecutionSource.bidExpired).subscribe())
                }
            }
        }
        // Each call to start adds another subscription, so calling it twice would handle every
        // event twice.
        RxUtils.addToSubscriptions(disposable)
    }

    private fun reCacheAuctionByAdType(adType: AdType, source : CacheExecutionSource = CacheExecutionSource.afterShow) : Completable {
        // Emits only when an auction exists for the ad type. Otherwise it completes empty, so no
        // auction caching starts and a waterfall recache still follows.
        return Maybe.create<Auction> {
            val auction = getAuction.invoke(adType)
            if (auction != null) {
                it.onSuccess(auction)
            } else {
                it.onComplete()
            }
        }.flatMapCompletable {
            reCacheAuction(it, source)
        }
    }

    private fun reCacheAuction(it: Auction, source: CacheExecutionSource): Completable {
        // Turns the auction's cache routine into a Completable and discards any value it produces.
        return it.startCache(source).toCompletable()
    }

    private fun reCacheAdtype(adType: AdType, source : CacheExecutionSource = CacheExecutionSource.afterShow) {
        // Sets the order of work: fetch the waterfall, run the auction recache to completion, then
        // start the waterfall cache. toSingle puts back the waterfall that the Completable step
        // drops.
        val disposable = Maybe.create<Waterfall> {
            // When shouldCache is false nothing is emitted, so neither the auction nor the
            // waterfall is recached.
            if (adType.shouldCache()) {
                it.onSuccess(waterfallsRepo.getWaterfallFor(adType))
            }
        }.flatMapSingle { waterfall ->
            reCacheAuctionByAdType(adType, source)
                    .toSingle { waterfall }
        }.flatMapCompletable {
            waterfallRoutineExecutor.startCache(CacheExecutionSource.afterShow, it)
        }.subscribe()

        RxUtils.addToSubscriptions(disposable)
    }



}
