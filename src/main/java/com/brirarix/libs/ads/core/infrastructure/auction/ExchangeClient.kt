/*
 * Contract for the exchange: request a bid per ad type, then report impressions or waterfall wins
 * against an auction id.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType

import io.reactivex.Completable
import io.reactivex.Single

internal interface ExchangeClient {
    fun requestBid(
        adType: AdType,
        trackingId: String,
        body: ExchangeAuctionBody
    ): Single<ExchangeResponseWrapper>

    /**
     * Completable signals only completion or failure and carries no response data.
     */
    fun notifyImpression(auctionId: String, body: ExchangeNotificationBody): Completable

    fun notifyWonOnTheWaterfall(auctionId: String, body: ExchangeNotificationBody): Completable
}
