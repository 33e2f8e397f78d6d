/*
 * Checks whether the ads configuration applied to a builder is still the latest, both on a fixed
 * timer and on demand, and reloads the builder when it is not. start merges a periodic tick with
 * force-reload events from the event bus, and each emission runs evaluateReloadPolicy. That method
 * asks the configuration service about the builder's current config and turns each known response
 * into either a reload through the builder or a plain completion. Fetch errors are logged and
 * completed normally. Each call to start adds another independent subscription.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.delivery.AdsBuilder
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationErrorResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationHasChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationReloaderService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationUnChangedResponse
import com.brirarix.libs.ads.core.domain.events.CadsConfigForceReload
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

internal class IntervalConfigurationReloader(
    private val configurationService: ConfigurationService,
    private val eventBus: EventBus,
    private val configurationReloadIntervalInSeconds: Int = Constants.DEFAULT_CONFIGURATION_RELOAD_IN_SECONDS
) : ConfigurationReloaderService {

    /**
     * Tagged with the CONFIG package, so every message below is grouped under configuration
     * logging.
     */
    private val log = Logger(
        objectThatIsLogging = IntervalConfigurationReloader::class,
        loggingPackage = LoggingPackage.CONFIG
    )

    /**
     * The first timer tick arrives one full interval after subscription, not immediately. The
     * Timed values that timeInterval wraps are only a trigger and are never read.
     */
    override fun start(builder: AdsBuilder) {
        // Reload is evaluated on every interval tick and on every forced reload event
        Observable.merge(
            Observable.interval(configurationReloadIntervalInSeconds.toLong(), TimeUnit.SECONDS).timeInterval(),
            eventBus.asObservable().filter { it is CadsConfigForceReload }
        ).subscribe(
            {
                // Each trigger starts its own evaluation, so a slow check can overlap the next
                // tick. Errors from this inner Completable do not reach the outer error callback
                // below.
                evaluateReloadPolicy(builder).subscribe()
            },
            { e ->
                log.error(
                    message = "error reloading config",
                    payload = mapOf(
                        "type" to LogType.CADS_ERROR
                    ),
                    error = e
                )
            },
            {
                // Merge completes only when every source completes, and the interval source never
                // does, so this runs only if that source ends some other way.
                log.warning(
                    message = "config reload process has stoped, this should never happen",
                    payload = mapOf(
                        "type" to LogType.CADS_ERROR
                    )
                )
            }
        )
    }

    /**
     * builder.appliedConfig is read when this method is called, not when the Completable is
     * subscribed. Re-subscribing the result therefore re-checks the same snapshot.
     */
    override fun evaluateReloadPolicy(builder: AdsBuilder): Completable {
        return Single.just(builder.appliedConfig)
            .flatMap { adsConfig -> configurationService.isLatest(adsConfig) }
            .flatMapCompletable {
                when (it) {
                    is ConfigurationHasChangedResponse -> {
                        log.debug(
                            message = "config has changed",
                            payload = mapOf(
                                "type" to LogType.CADS,
                                "newConfig" to it.adsConfig
                            )
                        )
                        // The returned Completable finishes when the builder's reload finishes, so
                        // any failure there surfaces to the subscriber.
                        builder.reloadProxy(it.adsConfig, AdsConfigSource.cads)
                    }
                    is ConfigurationUnChangedResponse -> {
                        log.debug(
                            message = "config unchanged",
                            payload = mapOf(
                                "type" to LogType.CADS,
                                "config" to it.adsConfig
                            )
                        )
                        Completable.complete()
                    }
                    is ConfigurationErrorResponse -> {
                        log.error(
                            message = "error fetching config",
                            error = it.error,
                            payload = mapOf(
                                "type" to LogType.CADS_ERROR
                            )
                        )
                        // A fetch error is logged and swallowed, so the builder keeps its current
                        // config until a later tick or forced reload.
                        Completable.complete()
                    }
                    else -> {
                        // A throw inside flatMapCompletable becomes an error signal of the
                        // returned Completable rather than escaping the caller.
                        throw IllegalStateException("new added class must be handled here")
                    }
                }
            }
    }

}
