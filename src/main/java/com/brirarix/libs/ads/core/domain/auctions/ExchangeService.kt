/*
 * Declares the exchange calls as Rx types: a bid request yields one response or an error, while
 * the two notifications only complete or fail.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponse

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Port to the exchange: asks for a bid and tells it about impressions and bids that won against
 * the waterfall.
 */
interface ExchangeService {

    fun requestBid(bidRequest: BidRequest): Single<GetBidResponse>

    fun notifyImpression(request: NotificationRequest): Completable

    fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest): Completable
}
