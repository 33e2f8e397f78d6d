/*
 * Forwards domain events from the event bus to every analytics backend the repository returns.
 * Each call to start() adds a new subscription, so calling it twice sends each event twice. Cads
 * request and latency events are filtered out. Every other Trackeable event gets base params from
 * the mapper on an IO thread, has its own params merged in, and is then logged and sent.
 */
package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.events.CadsLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.CadsRequestEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.Single

internal class AnalyticsLogger(
    private val analyticsRepository: AnalyticsRepository,
    private val eventBus: Observable<DomainEvent>,
    private val analyticsParamsMapper: AnalyticsParamsMapper
) {

    private val log = Logger(AnalyticsLogger::class, LoggingPackage.ANALYTICS)


    fun start() {
        RxUtils.addToSubscriptions(
            eventBus
                .filter { !isCadsEvent(it) }
                .subscribe { if (it is Trackeable) sendEvent(it) }
        )
    }

    private fun isCadsEvent(it: DomainEvent) = it is CadsRequestEvent || it is CadsLatencyFailedEvent || it is CadsLatencySuccessEvent

    private fun sendEvent(trackeable: Trackeable) {
        val event = trackeable.toAnalytics()
        RxUtils.addToSubscriptions(
            RxUtils.runOnIOReturnsOnIO(analyticsParamsMapper.map(trackeable))
                .doOnError { log.error("error fetching base params", mapOf("type" to LogType.ANALYTICS_ERROR), it) }
                .onErrorResumeNext { Single.just(mutableMapOf<String, Any>()) }
                .doOnSuccess { baseParams: MutableMap<String, Any> ->
                    baseParams += event.params
                    log.info(event.type.longName, baseParams)
                    // Each backend is called through safeSendEvent, so one backend that throws
                    // does not stop the rest.
                    analyticsRepository.analytics().forEach { safeSendEvent(it, event.type.longName, baseParams) }
                }
                .toObservable()
                .subscribe()
        )
    }

    private fun safeSendEvent(analytics: Analytics, eventName: String, eventParams: Map<String, Any>) {
        // Only Exception is caught; an Error thrown by a backend still propagates.
        try {
            analytics.sendEvent(eventName, eventParams)
        } catch (e: Exception) {
            log.error("Failed to send event'$eventName' to $analytics", eventParams, e)
        }
    }
}
