/*
 * Emits an AuctionExpiredEvent for an auction once the expiry given to auctionFinishedCaching runs
 * out. That call stores an absolute deadline, starts an Rx timer and listens on the event bus for
 * lifecycle changes. Going to the background stops the timer. Coming to the foreground either
 * expires the auction at once, if the deadline has passed, or restarts the timer for the time
 * left. Expiry itself, or auctionWasShown, disposes both subscriptions and clears the deadline, so
 * nothing fires afterwards.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.events.AuctionExpiredEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class AuctionExpirationManager(
    private val auction: Auction,
    private val eventBus: EventBus,
    private val scheduler: Scheduler,
    private val timer: Timer
) {

    private var timerSubscription: Disposable? = null
    private var eventBusSubscription: Disposable? = null
    /**
     * Absolute deadline in timer milliseconds. When it is null nothing is pending, so foreground
     * events do nothing.
     */
    private var auctionExpirationTimestamp: Long? = null

    private val log =
        Logger(AuctionExpirationManagerFactory::class, LoggingPackage.DOMAIN)

    fun auctionWasShown() {
        cancelSubscriptionsAndClearExpirationDate()
    }

    fun auctionFinishedCaching(auctionExpirationInMillis: Long) {
        // The deadline is stored as an absolute time so the remaining time can be worked out again
        // after a pause. For example, now 1000 plus 5000 gives 6000.
        auctionExpirationTimestamp = timer.currentTimeMillis() + auctionExpirationInMillis
        scheduleTimer(auctionExpirationInMillis)
        // The listener is kept in a field so that a shown auction or an expiry can dispose it
        // together with the timer.
        subscribeToLifecycleEvents()
    }

    private fun scheduleTimer(auctionExpirationInMillis: Long) {
        // A foreground event may come while the timer still runs; only the new one is kept.
        timerSubscription?.dispose()
        // The timer ticks once, after the given delay, on the injected scheduler.
        timerSubscription = Observable.timer(auctionExpirationInMillis, TimeUnit.MILLISECONDS, scheduler)
            .subscribe(
                {
                    emitAuctionExpiredEvent()
                    // Clearing after emitting also stops the lifecycle listener, so a later
                    // foreground event cannot emit a second expiry for the same auction.
                    cancelSubscriptionsAndClearExpirationDate()
                },
                {
                    log.error("error managing auction expiration", mapOf("type" to LogType.AUCTION), it)
                },
                {
                    // conclusion of the observable -> should never complete
                    log.warning(
                        "auction expiration manager process has stopped, this should never happen",
                        mapOf("type" to LogType.AUCTION_ERROR)
                    )
                }
            ).apply { RxUtils.addToSubscriptions(this) }
    }

    private fun emitAuctionExpiredEvent() {
        // The event carries this auction, so listeners can tell which one expired.
        eventBus.onNext(AuctionExpiredEvent(auction))
    }

    private fun cancelSubscriptionsAndClearExpirationDate() {
        timerSubscription?.dispose()
        eventBusSubscription?.dispose()
        auctionExpirationTimestamp = null
    }

    private fun subscribeToLifecycleEvents() {
        eventBusSubscription = eventBus.asObservable()
            .subscribe { event ->
                (event as? LifeCycleEvent)?.let {
                    if (it.state == LifeCycleState.willEnterForeground) {
                        auctionExpirationTimestamp?.let { auctionExpirationTimestamp ->
                            if (auctionIsExpired(auctionExpirationTimestamp)) {
                                emitAuctionExpiredEvent()
                                cancelSubscriptionsAndClearExpirationDate()
                            } else {
                                // Restarts with only the remaining time. For example, deadline
                                // 6000 and now 4500 leave a 1500 ms timer. The expired check above
                                // keeps this delay positive.
                                scheduleTimer(auctionExpirationTimestamp - timer.currentTimeMillis())
                            }
                        }
                    }
                    if (it.state == LifeCycleState.willEnterBackground) {
                        // Only the timer stops here. The lifecycle subscription and the deadline
                        // stay, so the next foreground event can resume or expire the auction.
                        timerSubscription?.dispose()
                    }
                }
            }
            .apply { RxUtils.addToSubscriptions(this) }
    }

    /**
     * Reaching the deadline exactly counts as expired. For example, now 6000 with deadline 6000
     * returns true.
     */
    private fun auctionIsExpired(auctionExpirationTimestamp: Long) =
        timer.currentTimeMillis() >= auctionExpirationTimestamp
}
