package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.auctions.BidRequest
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter

internal class HTTPExchangeService(
    private val exchangeClient: ExchangeClient,
    private val gson: Gson
): ExchangeService {

    private val logger: Logger = Logger(this::class, LoggingPackage.EXCHANGE)

    /**
     * HTTP and network failures from the client are emitted as GetBidResponse success values. The
     * returned Single fails only when the mapping itself throws, for example inside
     * createBidResponse.
     */
    override fun requestBid(bidRequest: BidRequest): Single<GetBidResponse> {
        return RxUtils.runOnIOReturnsOnIO(
            exchangeClient.requestBid(
                bidRequest.auction.adType,
                bidRequest.trackingId,
                toExchangeAuctionBody(bidRequest.auction)
            )
        )
            .flatMap { response: ExchangeResponseWrapper ->
                Single.create<GetBidResponse> { emitter: SingleEmitter<GetBidResponse> ->
                    when (response) {
                        is ExchangeResponseWrapper.Success -> {
                            logger.debug(
                                message = "Bid Response",
                                payload = mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "response" to response.success
                                )
                            )
                            // adType comes from the request, not from the exchange response.
                            emitter.onSuccess(
                                GetBidResponseWithBidAvailable(
                                    bidResponse = createBidResponse(
                                        adType = bidRequest.auction.adType,
                                        exchangeAuctionResponse = response.success
                                    )
                                )
                            )
                        }
                        is ExchangeResponseWrapper.HTTPError -> {
                            // A 404 is an ordinary no-bid result, logged at debug level and not as
                            // an error. The auction id is still read from the error body.
                            if (response.code == 404) {
                                logger.debug(
                                    message = "No Bids Available",
                                    payload = mapOf(
                                        "type" to LogType.EXCHANGE,
                                        "response" to response.error
                                    )
                                )
                                emitter.onSuccess(
                                    GetBidResponseWithNoBidAvailable(
                                        auctionId = response.error.auctionId()
                                    )
                                )
                            } else {
                                // Only the exchange's error message goes into the Throwable for
                                // GetBidResponseError. The full error object is written only to
                                // the log.
                                val error = Throwable(response.error.message)
                                logger.error(
                                    message = "Bid Request Error",
                                    payload = mapOf(
                                        "type" to LogType.EXCHANGE,
                                        "request" to gson.toJson(toExchangeAuctionBody(bidRequest.auction)),
                                        "error" to response.error
                                    ),
                                    error = error
                                )
                                emitter.onSuccess(GetBidResponseError(error))
                            }
                        }
                        is ExchangeResponseWrapper.NetworkError -> {
                            // A new Throwable holding only the message is passed on. The original
                            // exception and its stack trace are logged but not forwarded.
                            val error = Throwable(response.error.message)
                            logger.error(
                                message = "Can't get an auction due to Network error",
                                payload = mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "error" to response.error
                                ),
                                error = response.error
                            )
                            emitter.onSuccess(GetBidResponseError(error))
                        }
                    }
                }
            }
            .doOnSubscribe {
                // Written on every subscription. The request body is rebuilt here just to be
                // serialized for the log.
                logger.debug(
                    message ="Bid Request",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "trackingId" to bidRequest.trackingId,
                        "request" to gson.toJson(toExchangeAuctionBody(bidRequest.auction))
                    )
                )
            }
            .doOnError { error ->
                logger.error(
                    message ="Error on Request Bid",
                    payload = mapOf("errorMessage" to error.localizedMessage),
                    error = error
                )
            }
    }

    /**
     * Failures are logged and still reach the caller. Log lines are keyed by impressionId, while
     * the request itself is addressed by auctionId.
     */
    override fun notifyImpression(notificationRequest: NotificationRequest): Completable =
        RxUtils.runOnIOReturnsOnIO(
            exchangeClient.notifyImpression(
                auctionId = notificationRequest.auctionId,
                body = toExchangeNotificationBody(notificationRequest)
            )
        )
            .doOnComplete {
                logger.debug(
                    message = "Impression notified to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }
            .doOnError {
                logger.error(
                    message = "Error trying to notify impression to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    ),
                    error = it
                )
            }
            .doOnSubscribe {
                logger.debug(
                    message = "Sending Impression notification to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }

    /**
     * Same shape as notifyImpression: it logs around the call and lets failures propagate. Log
     * lines use impressionId, and the request uses auctionId.
     */
    override fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest): Completable =
        RxUtils.runOnIOReturnsOnIO(
            exchangeClient.notifyWonOnTheWaterfall(
                auctionId = notificationRequest.auctionId,
                body = toExchangeNotificationBody(notificationRequest)
            )
        )
            .doOnComplete {
                logger.debug(
                    message = "Won On Waterfall notified to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }
            .doOnError {
                logger.error(
                    message = "Error trying to notify Won On Waterfall to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    ),
                    error = it
                )
            }
            .doOnSubscribe {
                logger.debug(
                    message = "Sending Won On Waterfall notification to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }


}
