/*
 * Runs provider initialization as one Completable that is rebuilt on each subscription. It emits a
 * routine start event, runs each provider's init through flatMap with a concurrency limit, and
 * emits a finish event per provider. Once all providers are done it emits a routine finished event
 * with the total time. Each provider's outcome, error or timeout included, is turned into a result
 * before the merge, which is why the merged stream has no error path.
 */
package com.brirarix.libs.ads.core.actions

import android.content.Context
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationFinishEvent
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationRoutineFinishedEvent
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationRoutineStartEvent
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationStartEvent
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Initializes each provider on the main thread, at most maxParallelization at once, each within the
 * configured timeout. A failed or late provider is reported and never fails the start.
 */
internal class InitializeProviders(
    private val providers: Map<String, ProviderService>,
    private val adsConfig: AdsConfig,
    private val context: Context,
    private val realTimeBiddingLogger: RealTimeBiddingLogger,
    private val regulationConsentReader: RegulationConsentReader,
    private val sessionService: SessionService,
    private val eventBus: EventBus,
    private val timer: Timer
) {

    /**
     * defer reads the config and starts the routine stopwatch at subscription rather than at
     * construction, so each subscription times itself afresh.
     */
    operator fun invoke(): Completable = Completable.defer {
        val maxParallelization = adsConfig.providerInitialization.maxParallelization
        val timeout = adsConfig.providerInitialization.initTimeoutInMs
        eventBus.onNext(ProviderInitializationRoutineStartEvent(maxParallelization, timeout))
        val routineStopwatch = timer.createStopwatch().start()
        // maxOf(1, …) keeps a zero or negative setting away from flatMap, which rejects a
        // non-positive limit; a setting of 0 therefore runs providers one at a time.
        Observable.fromIterable(providers.values)
            .flatMap({ initialize(it, timeout.toLong()).toObservable() }, maxOf(1, maxParallelization))
            .doOnNext { track(it) }
            .ignoreElements()
            .doOnComplete {
                // Emitted only after every provider's Single has produced its result.
                eventBus.onNext(
                    ProviderInitializationRoutineFinishedEvent(
                        maxParallelization,
                        timeout,
                        routineStopwatch.stop().elapsed(TimeUnit.MILLISECONDS)
                    )
                )
            }
    }

    /**
     * The timeout counts from subscription. An init error or a timeout becomes
     * InitializationResultFail carrying the throwable and its message, or the class's simple name
     * when there is no message. The stopwatch stops when the result is mapped.
     */
    private fun initialize(provider: ProviderService, timeout: Long): Single<ProviderInitializationResult> {
        // Status and reasons are read here only to be passed on to the finish event; they do not
        // decide whether init runs.
        val (status, reasons) = adsConfig.getProviderStatus(provider)
        eventBus.onNext(ProviderInitializationStartEvent(provider.providerId, provider.providerType(), provider.version))
        // flatMap calls initialize for every provider as fromIterable emits, even for those it
        // holds back. All start events therefore go out first, and a held provider's stopwatch
        // includes its wait, while its timeout starts only when it is subscribed.
        val stopwatch = timer.createStopwatch().start()
        // defer postpones the initWithProviderConfig call until subscription, so it runs on the
        // thread RxUtils subscribes on rather than here.
        return RxUtils.runOnMainThreadReturnsOnIO(
            Single.defer {
                provider.initWithProviderConfig(context, adsConfig, realTimeBiddingLogger, regulationConsentReader, sessionService)
            }
        )
            .timeout(timeout, TimeUnit.MILLISECONDS)
            .onErrorReturn { InitializationResultFail(it.message ?: it.javaClass.simpleName, it) }
            .map { ProviderInitializationResult(provider, it, stopwatch.stop(), status, reasons) }
    }

    /**
     * Runs as each result arrives, so finish events come in completion order rather than provider
     * order.
     */
    private fun track(result: ProviderInitializationResult) {
        eventBus.onNext(
            ProviderInitializationFinishEvent(
                providerId = result.provider.providerId,
                providerType = result.provider.providerType(),
                result = result.result.toInitializationResult(),
                duration = result.stopwatch.elapsed(TimeUnit.MILLISECONDS),
                adapterVersion = result.provider.version,
                error = result.result.error,
                status = result.status.status,
                inactiveReasons = result.reasons
            )
        )
    }

    /**
     * The type only separates real-time bidding providers from the rest.
     */
    private fun ProviderService.providerType() = ProviderType.from(this is RealTimeBiddingProviderService)
}
