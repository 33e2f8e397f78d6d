/*
 * Declares the exchange calls as Retrofit endpoints that return RxJava types: one auction request,
 * and two notifications tied to an auction id.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The exchange's HTTP endpoints, relative to its base URL. merge answers 200 with the winning bid,
 * 404 with {"message": "... [auctionID: <id>] ..."} when there is no bid, and any other code with
 * {"message": ...} on an error; the response is kept whole so the client can read the error body.
 */
internal interface ExchangeAPI {

    /**
     * trackingId is a path segment. The Single carries the raw Response, so non-2xx codes arrive
     * as values rather than as errors.
     */
    @POST("merge/{trackingId}")
    fun merge(
        @Path("trackingId") trackingId: String,
        @Body body: ExchangeAuctionBody
    ): Single<Response<ExchangeAuctionResponse>>

    /**
     * Both notifications are Completable, so any response body is ignored and only completion or
     * an error is seen.
     */
    @POST("auctions/{auctionId}/impression")
    fun impression(
        @Path("auctionId") auctionId: String,
        @Body body: ExchangeNotificationBody
    ): Completable

    @POST("auctions/{auctionId}/won-on-waterfall")
    fun wonOnWaterfall(
        @Path("auctionId") auctionId: String,
        @Body body: ExchangeNotificationBody
    ): Completable
}
