/*
 * Runs the startup routine as one Completable. It publishes a start event and starts a stopwatch,
 * then runs the initializers one after another. When all of them complete, it publishes a finished
 * event carrying the elapsed milliseconds. Regulation consent starts first, wrapped by
 * RxUtils.runOnIOReturnsOnIO. Then come providers, event listeners, auction provider exclusion,
 * banner rotation, auctions, waterfalls, the configuration reloader and recaching. If any step
 * fails, the error is logged and passed to the caller, and the finished event is not published.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.InitializeWaterfalls
import com.brirarix.libs.ads.core.domain.auctions.AuctionProvidersExclusionService
import com.brirarix.libs.ads.core.domain.auctions.InitializeAuctions
import com.brirarix.libs.ads.core.domain.banner.InitializeBannersRotationService
import com.brirarix.libs.ads.core.domain.configuration.InitializeConfigurationReloader
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.InitializationRoutineFinishedEvent
import com.brirarix.libs.ads.core.domain.events.InitializationRoutineStartEvent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.waterfalls.RecacheService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Completable
import io.reactivex.Single

import java.util.concurrent.TimeUnit

/**
 * Runs the initialization routine
 */
internal class Start(
    val initializeWaterfalls: InitializeWaterfalls,
    val initializeAuctions: InitializeAuctions,
    val initializeProviders: InitializeProviders,
    val initializeConfigurationReloader: InitializeConfigurationReloader,
    val initializeEventListeners: InitializeEventListeners,
    val initializeBannersRotationService: InitializeBannersRotationService,
    private val reCacheService: RecacheService,
    private val regulationConsentService: RegulationConsentService,
    private val auctionProvidersExclusionService: AuctionProvidersExclusionService,
    private val eventBus: EventBus,
    private val timer: Timer
) {

    private val log = Logger(Start::class, LoggingPackage.SETUP)

    /**
     * The invoke calls such as initializeProviders() run when the flatMap lambda runs, after the
     * stopwatch has started. andThen subscribes to each returned Completable only after the
     * previous one completes.
     */
    operator fun invoke(): Completable {
        // fromCallable defers the start event and the stopwatch until subscription and repeats
        // them on every new subscription. The started stopwatch is the Single's value, handed
        // through the chain to the final step.
        return Single.fromCallable { trackInitializationRoutineStart(); timer.createStopwatch().start() }
            .flatMap { stopwatch ->
                RxUtils.runOnIOReturnsOnIO(
                    Completable.fromCallable { regulationConsentService.start() }
                )
                    .andThen(initializeProviders())
                    .andThen(initializeEventListeners())
                    .andThen(Completable.fromCallable { auctionProvidersExclusionService.start() })
                    .andThen(initializeBannersRotationService())
                    .andThen(initializeAuctions())
                    .andThen(initializeWaterfalls())
                    .andThen(initializeConfigurationReloader())
                    .andThen(Completable.fromCallable { reCacheService.start() })
                    .doOnError {
                        // doOnError only logs, tagged as an analytics error; the error still
                        // propagates, so toSingle and the finished event are skipped.
                        log.error(
                            "error on start initializers",
                            mapOf(
                                "type" to LogType.ANALYTICS_ERROR,
                                "error" to it
                            ),
                            it
                        )
                    }
                    .toSingle { stopwatch }
            }
            .flatMapCompletable { stopwatch ->
                Completable.fromCallable {
                    // For example, a stopwatch stopped 1.5 seconds after it started gives 1500
                    // here.
                    trackInitializationRoutineFinished(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS))
                }
            }
    }

    private fun trackInitializationRoutineFinished(durationInMillis: Long) {
        eventBus.onNext(InitializationRoutineFinishedEvent(durationInMillis))
    }

    private fun trackInitializationRoutineStart() {
        // The start event carries a fixed duration of 0; only the finished event reports measured
        // time.
        eventBus.onNext(InitializationRoutineStartEvent(0L))
    }
}
