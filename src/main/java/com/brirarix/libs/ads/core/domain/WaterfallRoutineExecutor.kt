/*
 * Runs the caching routine for a waterfall: it tries each definition in order until one fills or
 * the list runs out, then marks the routine finished. startCache applies guard checks through a
 * Maybe, and doCache creates a routine context with a fresh id and start time. startWaterfallCache
 * then walks the definitions one at a time. CacheRoutineStatusRepository keeps the routine status
 * for each ad type. It is read to detect a routine that is already running, and written before
 * each step and at the end. Start, error and finish events go to the EventBus alongside log
 * entries.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineErrorEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineFinishEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineStartEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.events.WaterfallRoutineResult
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.toWaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatus
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.StartedWaterfallCacheContext
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable
import java.util.concurrent.TimeUnit

/**
 * Ten minutes in milliseconds. A routine still marked running after this long is treated as stale,
 * so a new startCache may proceed.
 */
private const val maxWaterfallRunningTime = 10 * 60 * 1000L
private const val noCache = -1

class WaterfallRoutineExecutor constructor(
    private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
    private val complianceService: PolicyComplianceService,
    private val cacheRoutineStatusRepository: CacheRoutineStatusRepository,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val uuidGenerator: UUIDGenerator,
) {

    private val log = Logger(WaterfallRoutineExecutor::class, LoggingPackage.CACHE)

    /**
     * Set by movePointer after every cache result: the index of the definition that just cached
     * successfully, or noCache after any unsuccessful result.
     */
    private var currentPointer = noCache

    //region start cache
    fun startCache(source: CacheExecutionSource, waterfall: Waterfall): Completable {
        // The guards run at subscription time. Completing the Maybe without a value skips doCache,
        // so a rejected start still completes the returned Completable normally.
        return Maybe.create<CacheExecutionSource> { emitter ->
            log.debug("startCache for waterfall", mapOf("type" to LogType.CACHE, "adType" to waterfall.adType, "source" to source))
            // This check comes first, so a live routine blocks even the policy and empty-waterfall
            // checks, and produces only a warning log with no error event.
            val isWaterfallAlreadyRunning = isWaterfallAlreadyRunning(waterfall)
            if (isWaterfallAlreadyRunning) {
                log.warning(
                    "cache is already in process",
                    mapOf(
                        "type" to LogType.CACHE,
                        "cacheContext" to cacheRoutineStatusRepository.get(waterfall.adType),
                        "adType" to waterfall.adType,
                        "source" to source
                    )
                )
                emitter.onComplete()
            } else if (!waterfall.adType.shouldCache()) {
                log.warning("cant start cache process for this ad type", mapOf("type" to LogType.CACHE, "adType" to waterfall.adType))
                emitter.onComplete()
            } else {
                val policyCompliance: ShowAdPolicyResult = complianceService.adsEnabled(waterfall.adType)
                // A policy rejection is published as a routine error carrying the reject's own
                // displayFailedReason.
                if (policyCompliance is ShowAdPolicyReject) {
                    trackRoutineError(policyCompliance.displayFailedReason, source, waterfall)
                    emitter.onComplete()
                } else if (waterfall.isEmpty()) {
                    trackRoutineError(DisplayFailedReason.EMPTY_WATERFALL, source, waterfall)
                    emitter.onComplete()
                } else {
                    // This is the only branch that lets doCache run. The whole chain, guards and
                    // repository reads included, is scheduled through RxUtils.runOnIOReturnsOnIO.
                    emitter.onSuccess(source)
                }
            }
        }.flatMapCompletable { doCache(it, waterfall) }
            .let { RxUtils.runOnIOReturnsOnIO(it) }
    }

    /**
     * True only when this ad type's stored routine is running and started less than
     * maxWaterfallRunningTime ago. For example, a routine running for 11 minutes has 660000 ms
     * elapsed, which is not below 600000, so a new routine may start. Both the second lambda and a
     * null result from doWithStartedRoutine give false.
     */
    private fun isWaterfallAlreadyRunning(waterfall: Waterfall): Boolean {
        return cacheRoutineStatusRepository.doWithStartedRoutine(waterfall.adType,  {
            it.status == CacheRoutineStatus.running &&
            timer.elapsedTimeSince(it.timestamp, TimeUnit.MILLISECONDS) < maxWaterfallRunningTime
        }, { false }) ?: false
    }

    /**
     * Publishes the start event. A null trackingId is sent as an empty string, and
     * definitionsCount is the full waterfall size.
     */
    private fun trackCacheRoutineStart(startedWaterfallCacheContext: StartedWaterfallCacheContext) {
        log.debug(
            "starting cache routine",
            mapOf(
                "type" to LogType.CACHE,
                "cacheId" to startedWaterfallCacheContext.id,
                "adType" to startedWaterfallCacheContext.waterfall.adType,
                "trackingId" to startedWaterfallCacheContext.waterfall.trackingId,
                "source" to startedWaterfallCacheContext.source.name
            )
        )
        eventBus.onNext(
            WaterfallCacheRoutineStartEvent(
                routineId = startedWaterfallCacheContext.id,
                adType = startedWaterfallCacheContext.waterfall.adType,
                trackingId = startedWaterfallCacheContext.waterfall.trackingId ?: "",
                definitionsCount = startedWaterfallCacheContext.waterfall.size(),
                source = startedWaterfallCacheContext.source,
                segment = startedWaterfallCacheContext.waterfall.segment
            )
        )
    }

    /**
     * Reports a routine that never started, so there is no context or cache id. The event carries
     * only waterfall data, the reason and the source. Unlike the start and finish events, its
     * trackingId stays nullable.
     */
    private fun trackRoutineError(
        reason: DisplayFailedReason,
        source: CacheExecutionSource,
        waterfall: Waterfall
    ) {
        log.warning(
            "error cache routine",
            mapOf(
                "type" to LogType.CACHE,
                "adType" to waterfall.adType,
                "trackingId" to waterfall.trackingId,
                "reason" to reason
            )
        )
        eventBus.onNext(
            WaterfallCacheRoutineErrorEvent(
                adType = waterfall.adType,
                trackingId = waterfall.trackingId,
                reason = reason,
                source = source,
                segment = waterfall.segment
            )
        )
    }

    /**
     * Publishes the finish event with the duration measured from the context's start timestamp.
     * For example, a start at 1000 and a current time of 4500 give 3500 ms. The event also carries
     * the final result's position, outcome, provider and placement.
     */
    private fun trackCacheRoutineFinish(
        result: WaterfallRoutineResult,
        startedWaterfallCacheContext: StartedWaterfallCacheContext,
        waterfall: Waterfall
    ) {
        log.debug(
            "end cache routine",
            mapOf(
                "type" to LogType.CACHE,
                "lastVisitedPosition" to result.position,
                "routineResult" to result.result,
                "cacheId" to startedWaterfallCacheContext.id,
                "adType" to startedWaterfallCacheContext.waterfall.adType,
                "trackingId" to waterfall.trackingId
            )
        )

        val timestamp = timer.currentTimeMillis()
        eventBus.onNext(
            WaterfallCacheRoutineFinishEvent(
                startedWaterfallCacheContext.id,
                startedWaterfallCacheContext.waterfall.adType,
                startedWaterfallCacheContext.waterfall.trackingId ?: "",
                startedWaterfallCacheContext.waterfall.size(),
                timestamp - startedWaterfallCacheContext.timestamp,
                result.position,
                result.result,
                result.providerId,
                result.placementId,
                startedWaterfallCacheContext.source,
                startedWaterfallCacheContext.waterfall.segment
            )
        )
    }

    /**
     * Stop condition for takeUntil. When no definition fills, the stream instead ends once
     * concatMap has produced a result for every definition.
     */
    private fun WaterfallRoutineResult.waterfallGotFilledOrReachedEnd(startedWaterfallCacheContext: StartedWaterfallCacheContext) =
        waterfallGotFilled() || this.reachedToEndOfWaterfall(startedWaterfallCacheContext)

    private fun WaterfallRoutineResult.waterfallGotFilled(): Boolean =
        when (result) {
            WaterfallExecutionResult.filled -> true
            WaterfallExecutionResult.notFilled -> false
        }

    private fun WaterfallRoutineResult.reachedToEndOfWaterfall(startedWaterfallCacheContext: StartedWaterfallCacheContext): Boolean =
        this.position == startedWaterfallCacheContext.waterfall.definitions.size

    /**
     * Context creation and the start event sit inside fromCallable. They happen once per
     * subscription, and only after startCache's guards have passed.
     */
    private fun doCache(source: CacheExecutionSource, waterfall: Waterfall): Completable {
        return Single.fromCallable {
            val context = createInitialContext(waterfall, source)
            trackCacheRoutineStart(context)
            context
        }.flatMapCompletable {
            startWaterfallCache(it, waterfall)
        }
    }

    /**
     * Definitions are read from the context's waterfall, while cacheWaterfallDefinition receives
     * the waterfall argument. doCache passes the same object for both.
     */
    private fun startWaterfallCache(
        startedWaterfallCacheContext: StartedWaterfallCacheContext,
        waterfall: Waterfall
    ): Completable =
        startedWaterfallCacheContext.waterfall.definitions
            .toObservable()
            .concatMap { waterfallEntry ->
                Single.fromCallable {
                    // concatMap subscribes to one definition's Single at a time, so caching is
                    // strictly sequential and takeUntil can stop before later entries are tried.
                    // Each step's context records the definition's index with status running. It
                    // is stored before caching begins, so isWaterfallAlreadyRunning sees a running
                    // routine while the start timestamp stays that of the routine.
                    waterfallEntry to createContextFrom(startedWaterfallCacheContext, waterfallEntry)
                }.doOnSuccess { pair ->
                    cacheRoutineStatusRepository.put(pair.second)
                }.flatMap { (waterfallDefinition, context) ->
                    cacheWaterfallDefinition(
                        waterfallDefinition = waterfallDefinition,
                        cacheId = startedWaterfallCacheContext.id,
                        waterfall = waterfall
                    ).map { adCacheResult ->
                        WaterfallRoutineResult(
                            adCacheResult.toWaterfallExecutionResult(),
                            waterfallDefinition.providerId,
                            context.lastVisitedPosition,
                            waterfallDefinition.placementId
                        )
                    }.onErrorReturn {
                        // Any error from caching becomes a notFilled result with empty provider
                        // and placement ids. A failing definition therefore moves the walk on
                        // instead of ending the routine.
                        WaterfallRoutineResult(
                            WaterfallExecutionResult.notFilled,
                            "",
                            context.lastVisitedPosition,
                            ""
                        )
                    }
                }.toObservable()
            }
            .takeUntil { item ->
                item.waterfallGotFilledOrReachedEnd(startedWaterfallCacheContext)
            }
            .takeLast(1)
            .doOnNext { result ->
                val finishedWaterfallCacheContext = StartedWaterfallCacheContext(
                    startedWaterfallCacheContext.id,
                    startedWaterfallCacheContext.waterfall,
                    startedWaterfallCacheContext.timestamp,
                    startedWaterfallCacheContext.lastVisitedPosition,
                    CacheRoutineStatus.finished,
                    startedWaterfallCacheContext.source
                )
                // takeLast(1) lets through only the final result, either the filled one or the
                // last one tried, so this step runs once per routine. The finished context copies
                // id, timestamp, lastVisitedPosition and source from the initial context and
                // changes only the status.
                log.debug("saving waterfall cache context", mapOf("adType" to waterfall.adType, "context" to finishedWaterfallCacheContext, "result" to result))
                // Saving status finished lets the next startCache for this ad type run without
                // waiting out maxWaterfallRunningTime.
                cacheRoutineStatusRepository.put(finishedWaterfallCacheContext)
                // Tracking follows the status write. ignoreElements then turns the stream into a
                // Completable that completes after this step.
                trackCacheRoutineFinish(result, startedWaterfallCacheContext, waterfall)
            }
            .ignoreElements()

    /**
     * Starts at position 0 with status running and a new id from uuidGenerator. This timestamp is
     * the base for both the stale-routine check and the finish duration.
     */
    private fun createInitialContext(
        waterfall: Waterfall,
        source: CacheExecutionSource
    ): StartedWaterfallCacheContext =
        StartedWaterfallCacheContext(
            uuidGenerator.next(),
            waterfall,
            timer.currentTimeMillis(),
            0,
            CacheRoutineStatus.running,
            source
        )

    /**
     * Keeps the routine's id, waterfall, start timestamp and source. It sets lastVisitedPosition
     * to the definition's index and the status to running.
     */
    internal fun createContextFrom(
        startedWaterfallCacheContext: StartedWaterfallCacheContext,
        definition: WaterfallDefinition
    ): StartedWaterfallCacheContext =
        StartedWaterfallCacheContext(
            startedWaterfallCacheContext.id,
            startedWaterfallCacheContext.waterfall,
            startedWaterfallCacheContext.timestamp,
            startedWaterfallCacheContext.waterfall.indexOf(definition),
            CacheRoutineStatus.running,
            startedWaterfallCacheContext.source
        )

    /**
     * Builds the step's position and size information and delegates the cache attempt to
     * doCacheWaterfallDefinition with the routine id. It then updates currentPointer and passes
     * the AdCacheResult on unchanged.
     */
    internal fun cacheWaterfallDefinition(
        waterfallDefinition: WaterfallDefinition,
        cacheId: String,
        waterfall: Waterfall
    ): Single<AdCacheResult> {
        val waterfallDefinitionInformation = WaterfallDefinitionInformation.Factory.buildWith(waterfall, waterfallDefinition)
        return doCacheWaterfallDefinition
            .invoke(waterfallDefinitionInformation, cacheId)
            .flatMap { result ->
                movePointer(result, waterfallDefinition, waterfall)
            }
    }

    private fun movePointer(
        adCacheResult: AdCacheResult,
        waterfallDefinition: WaterfallDefinition,
        waterfall: Waterfall
    ) = Single.fromCallable {
        // A successful result points at the definition's index, for example 1 for the second
        // entry. Any unsuccessful result resets the pointer to noCache.
        currentPointer = when (adCacheResult.success) {
            true -> waterfall.definitions.indexOf(waterfallDefinition)
            false -> noCache
        }
        adCacheResult
    }

    /**
     * The bound is checked against waterfall.definitions.size, not this list's size. add throws
     * IndexOutOfBoundsException if the receiver list is shorter than the index chosen.
     */
    private fun MutableList<WaterfallDefinition>.addTo(
        position: Int,
        waterfallDefinition: WaterfallDefinition,
        waterfall: Waterfall
    ) {
        if (position <= waterfall.definitions.size) {
            this.add(position, waterfallDefinition)
        } else {
            log.warning(
                "waterfall is shorter than given position, waterfall definition will be added at the end",
                mapOf("type" to LogType.CACHE, "waterfallSize" to waterfall.definitions.size, "position" to position)
            )
            this.add(waterfall.definitions.size, waterfallDefinition)
        }
    }
}
