/*
 * Adapts the exchange HTTP API to ExchangeClient. A bid request's raw response is sorted into an
 * ExchangeResponseWrapper. A 2xx status with a body becomes Success, and any other status becomes
 * HTTPError with the status code and the parsed error body. Any thrown failure becomes
 * NetworkError, so the returned Single never errors. The two notification calls pass their
 * Completable through, logging a failure before re-emitting it unchanged.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import okhttp3.ResponseBody
import retrofit2.Response

internal class HTTPExchangeClient(
    private val exchangeAPI: ExchangeAPI,
    private val gson: Gson
) : ExchangeClient {

    private val logger: Logger = Logger(this::class, LoggingPackage.EXCHANGE)

    override fun requestBid(
        adType: AdType,
        trackingId: String,
        body: ExchangeAuctionBody
    ): Single<ExchangeResponseWrapper> {
        return exchangeAPI.merge(trackingId, body)
            .flatMap { response: Response<ExchangeAuctionResponse> ->
                Single.create<ExchangeResponseWrapper> { emitter: SingleEmitter<ExchangeResponseWrapper> ->
                    if (response.isSuccessful) {
                        response.body()
                            ?.let {
                                emitter.onSuccess(ExchangeResponseWrapper.Success(it))
                            }
                            ?: run {
                                // A successful status with no body is still reported as HTTPError
                                // carrying that status code. Retrofit gives no error body for
                                // successful responses, so toError falls back to the "empty
                                // response body" message.
                                emitter.onSuccess(
                                    ExchangeResponseWrapper.HTTPError(
                                        response.code(),
                                        response.errorBody().toError()
                                    )
                                )
                            }
                    } else {
                        emitter.onSuccess(
                            ExchangeResponseWrapper.HTTPError(
                                response.code(),
                                response.errorBody().toError()
                            )
                        )
                    }
                }
            }
            .onErrorReturn {
                // Catches failures from the call itself and any exception thrown while building
                // the wrapper, including a Gson parse failure in toError, and turns them into
                // NetworkError.
                ExchangeResponseWrapper.NetworkError(it)
            }
    }

    override fun notifyImpression(
        auctionId: String,
        body: ExchangeNotificationBody
    ): Completable {
        return exchangeAPI.impression(auctionId, body)
            .onErrorResumeNext { throwable ->
                logger.error(
                    message = "Could not sent Impression notification to Exchange",
                    payload = mapOf("errorMessage" to throwable.localizedMessage),
                    error = throwable
                )
                // Re-emits the original error after logging, so subscribers still see the failure.
                Completable.error(throwable)
            }
    }

    override fun notifyWonOnTheWaterfall(
        auctionId: String,
        body: ExchangeNotificationBody
    ): Completable {
        return exchangeAPI.wonOnWaterfall(auctionId, body)
            .onErrorResumeNext { throwable ->
                logger.error(
                    message = "Could not sent Won On Waterfall notification to Exchange",
                    payload = mapOf("errorMessage" to throwable.localizedMessage),
                    error = throwable
                )
                Completable.error(throwable)
            }
    }

    /**
     * Reads the body text once, since string() consumes it, and parses it as JSON. A missing body
     * gives Gson a null string, for which it returns null, so the fallback message is used.
     */
    private fun ResponseBody?.toError(): ExchangeResponseError
            = gson.fromJson(this?.string(), ExchangeResponseError::class.java)
            ?: ExchangeResponseError("empty response body")
}
