/*
 * Builds one AuctionExpirationManager per auction and event bus, giving every manager the
 * scheduler and timer this factory holds.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer

import io.reactivex.Scheduler

class AuctionExpirationManagerFactory constructor(
    private val scheduler: Scheduler,
    private val timer: Timer
) {

    fun create(
        auction: Auction,
        eventBus: EventBus
    ) =
        AuctionExpirationManager(auction, eventBus, scheduler, timer)
}
