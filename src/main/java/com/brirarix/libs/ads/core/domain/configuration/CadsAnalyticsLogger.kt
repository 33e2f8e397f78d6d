/*
 * Forwards Cads request and latency events from the domain event bus to every registered analytics
 * sink, merged with shared base parameters. start subscribes to the bus, and each matching event
 * goes to sendEvent. sendEvent fetches the base params on the IO scheduler, falls back to an empty
 * map if that fails, overlays the event's own params and sends the result. A failure in one sink
 * is logged and does not stop the others.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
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

class CadsAnalyticsLogger(private val analyticsRepository: AnalyticsRepository,
                          private val eventBus: Observable<DomainEvent>,
                          private val cadsBaseParamsAnalyticsMapper: CadsBaseParamsAnalyticsMapper) {

    private val log = Logger(CadsAnalyticsLogger::class, LoggingPackage.ANALYTICS)

    /**
     * Nothing is forwarded until this runs. Each call adds another subscription, so calling it
     * twice would send every event twice.
     */
    fun start() {
        RxUtils.addToSubscriptions(
            eventBus.filter { it.isCadsEvent() }
                .map { it as Trackeable }
                .subscribe { sendEvent(it) }
        )
    }

    /**
     * Only these three event types pass the filter, and the cast in start expects each of them to
     * be Trackeable.
     */
    private fun DomainEvent.isCadsEvent(): Boolean {
        return this is CadsRequestEvent || this is CadsLatencyFailedEvent || this is CadsLatencySuccessEvent
    }

    private fun sendEvent(trackeable: Trackeable) {
        RxUtils.addToSubscriptions(
            RxUtils.runOnIOReturnsOnIO(cadsBaseParamsAnalyticsMapper.get())
                .doOnError {
                    log.error(
                        "error fetching base params",
                        mapOf("type" to LogType.ANALYTICS_ERROR),
                        it
                    )
                }
                .onErrorResumeNext {
                    // The fetch error is already logged above, so the event is still sent, only
                    // without base params.
                    Single.just(mutableMapOf<String, Any>())
                }
                .doOnSuccess { baseParams ->
                    val event: AnalyticsEvent = trackeable.toAnalytics()
                    // Event params are written over the base map, so on a key clash the event's
                    // value wins.
                    baseParams.putAll(event.params)

                    log.info(event.type.longName, baseParams)

                    // The same merged map and event name go to each analytics implementation in
                    // the order the repository returns them.
                    for (analytics in analyticsRepository.analytics()) {
                        analytics.safeSendEvent(event.type.longName, baseParams)
                    }
                }
                .toObservable()
                .subscribe()
        )
    }

    /**
     * Catches exceptions per sink so that one failing analytics implementation is logged with the
     * params, and the loop moves on to the next.
     */
    private fun Analytics.safeSendEvent(eventName: String, eventParams: Map<String, Any>) {
        try {
            this.sendEvent(eventName, eventParams)
        } catch (e: Exception) {
            log.error(
                "Failed to send event'$eventName' to $this",
                eventParams,
                e
            )
        }
    }
}
