/*
 * Maps a wrapped HTTP outcome to a GetAdsConfigurationResponse, running every side effect only
 * when the returned Single is subscribed. On success it builds the response, saves the config,
 * logs the raw body, records latency and sends the received event. Both error cases log, record a
 * failed latency and return a fail response. The stopwatch and retry count are mutable holders, so
 * their current values are read at the moment the mapping runs.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

internal class ConfigurationResponseMapper(
    private val service: HTTPConfigurationService,
    private val stopwatch: Ref.ObjectRef<Stopwatch>,
    private val retryCount: Ref.IntRef
) : Function<ConfigurationResponseWrapper, SingleSource<out GetAdsConfigurationResponse>> {

    override fun apply(response: ConfigurationResponseWrapper): SingleSource<out GetAdsConfigurationResponse> =
        Single.fromCallable<GetAdsConfigurationResponse> {
            // There is no else branch, so this compiles only while these three cases cover every
            // ConfigurationResponseWrapper.
            when (response) {
                is ConfigurationResponseWrapper.Success -> {
                    val success = service.createAdsConfigurationResponseSuccess(response.success)
                    // The config is saved before logging and events, so a failure in those later
                    // steps still leaves it stored.
                    service.adsConfigRepository.save(success.adsConfig)
                    service.log.debug(
                        "cads response",
                        mapOf(
                            "type" to LogType.CADS,
                            "response" to service.gson.toJson(response.success)
                        )
                    )

                    // The stopwatch is stopped here, and the retry count read at this point gives
                    // the number of retries used so far.
                    service.trackCadsLatencySuccessEvent(
                        stopwatch.element.stop().elapsed(TimeUnit.MILLISECONDS),
                        success.adsConfig.providerInitialization.maxParallelization,
                        retryCount.element
                    )

                    service.sendCadsConfigReceivedEvent(success.adsConfig)

                    success
                }
                is ConfigurationResponseWrapper.HTTPError -> {
                    // Only the error message goes into the Throwable, while the HTTP code appears
                    // just in the log entry.
                    val e = Throwable(response.error.message)
                    service.log.error(
                        "cads get config error",
                        mapOf(
                            "type" to LogType.CADS,
                            "error" to response.error,
                            "httpCode" to response.code
                        ),
                        e
                    )

                    service.trackCadsLatencyFailedEvent(
                        stopwatch.element.stop().elapsed(TimeUnit.MILLISECONDS),
                        retryCount.element,
                        e
                    )

                    GetAdsConfigurationResponseFail(e)
                }
                is ConfigurationResponseWrapper.NetworkError -> {
                    service.log.error(
                        "cads get config error with network error",
                        mapOf(
                            "type" to LogType.CADS,
                            "error" to response.error
                        ),
                        response.error
                    )

                    service.trackCadsLatencyFailedEvent(
                        stopwatch.element.stop().elapsed(TimeUnit.MILLISECONDS),
                        retryCount.element,
                        response.error
                    )

                    // A network error passes its original throwable through unchanged.
                    GetAdsConfigurationResponseFail(response.error)
                }
            }
        }
}
