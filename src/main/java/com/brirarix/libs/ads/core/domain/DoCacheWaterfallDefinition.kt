/*
 * Caches the ad for one waterfall definition and reports how it went. invoke wraps the request in
 * a CacheAdTransaction and announces its start. cacheWaterfallDefinition then takes one of three
 * paths: a regulation refusal, an already-cached success, or a live cache call bounded by the
 * definition's timeout. The result is committed with the elapsed stopwatch time, and the
 * trackCache* methods pair each outcome with a debug log line and an eventBus event.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultTimeoutFail
import com.brirarix.libs.ads.core.domain.regulations.RegulationSupport
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Single
import java.util.concurrent.TimeUnit

class DoCacheWaterfallDefinition(
  private val eventBus: EventBus,
  private val timer: Timer
) {
  private val log = Logger(DoCacheWaterfallDefinition::class, LoggingPackage.CACHE)

  /**
   * Returns a cold Single, so the transaction is built and the start event sent only on
   * subscription. The stopwatch, however, starts as soon as invoke is called, so any wait before
   * subscribing counts toward the committed elapsed time. auctionRoutineId defaults to null.
   */
  operator fun invoke(
    waterfallDefinitionInformation: WaterfallDefinitionInformation,
    cacheId: String,
    auctionRoutineId: String? = null
  ): Single<AdCacheResult> {
    val stopwatch = timer.createStopwatch().start()

    return RxUtils.runOnIOReturnsOnIO(Single.fromCallable {
      CacheAdTransaction(
        id = cacheId,
        waterfallDefinitionInformation = waterfallDefinitionInformation,
        configuredTimeout = waterfallDefinitionInformation.definition.timeoutInMilliseconds,
        auctionRoutineId = auctionRoutineId
      ).also {
        trackCacheRequestEvent(it)
      }
    })
        .flatMap { cacheWaterfallDefinition(it, stopwatch) }
        .doOnSuccess { trackCacheEnd(it) }
        .map { it.adCacheResult }
  }

  private fun cacheWaterfallDefinition(
    transaction: CacheAdTransaction,
    stopwatch: Stopwatch
  ): Single<CacheAdTransaction> {
    // Single.defer makes the branch choice at subscription, using the definition's state at that
    // moment. Branches are tested in order, so a definition without COPPA support fails even when
    // it already has a cache.
    return Single.defer {
      val definition = transaction.waterfallDefinitionInformation.definition
      when {
        // When the definition lacks COPPA regulation support, no cache call is made and a provider
        // failure is committed instead.
        !definition.hasRegulationSupport(RegulationSupport.COPPA) -> {
          Single.fromCallable {
            transaction.commit(
                AdCacheResultProviderFail(reason = "COPPA enabled should not cache"),
                stopwatch.elapsed(TimeUnit.MILLISECONDS))
          }
        }
        // An existing cache commits success without calling cache() again, and no cache id is
        // appended on this path.
        definition.hasCache() -> {
          Single.fromCallable {
            transaction.commit(
                AdCacheResultSuccess(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS))
          }
        }
        else -> {
          // Errors from cache() are turned into AdCacheResultProviderFail before the timeout, so
          // cache failures reach commit as results rather than as stream errors. The timeout spans
          // the whole cache call: with timeoutInMilliseconds 3000 and a cache taking 4000 ms,
          // AdCacheResultTimeoutFail is emitted at about 3000 ms and committed with that elapsed
          // time.
          transaction.waterfallDefinitionInformation.definition
              .cache()
              .onErrorResumeNext {
                Single.fromCallable {
                  AdCacheResultProviderFail(reason = "Error caching ad", throwable = it)
                }
              }
              .timeout(
                  transaction.configuredTimeout.toLong(), TimeUnit.MILLISECONDS, makeAdCacheResultTimeout())
              .map { appendCacheId(it, transaction.id) }
              .map { transaction.commit(it, stopwatch.elapsed(TimeUnit.MILLISECONDS)) }
        }
      }
    }
  }

  /**
   * Builds the fallback that timeout switches to, and it is subscribed only when the configured
   * time runs out.
   */
  internal fun makeAdCacheResultTimeout(): Single<AdCacheResultTimeoutFail> {
    return Single.just(AdCacheResultTimeoutFail(reason = "timeout"))
  }

  /**
   * Only successes are given the transaction's cache id, and failures pass through unchanged.
   */
  internal fun appendCacheId(adCacheResult: AdCacheResult, cacheId: String): AdCacheResult =
    when (adCacheResult) {
      is AdCacheResultSuccess -> adCacheResult.withCacheId(cacheId)
      else -> adCacheResult
    }

  /**
   * Picks the end event from the committed result's type. A result of any AdCacheResult type other
   * than these three is neither logged nor published.
   */
  private fun trackCacheEnd(cacheAdTransaction: CacheAdTransaction) {
    when (cacheAdTransaction.adCacheResult) {
      is AdCacheResultSuccess -> trackCacheSuccessEvent(cacheAdTransaction)
      is AdCacheResultProviderFail -> trackCacheFailedEvent(cacheAdTransaction)
      is AdCacheResultTimeoutFail -> trackCacheFailedByTimeoutEvent(cacheAdTransaction)
    }
  }

  /**
   * Runs inside the fromCallable that builds the transaction, so the start event is always
   * published before caching begins and before that transaction's end event. All four track
   * methods log the same placement, ad type, provider and real-time-bidding fields.
   */
  private fun trackCacheRequestEvent(transaction: CacheAdTransaction) {
    log.debug("cache start", mapOf(
      "type" to LogType.CACHE,
      "placementId" to transaction.placementId,
      "adType" to transaction.waterfallDefinitionInformation.definition.adType,
      "providerId" to transaction.waterfallDefinitionInformation.definition.providerId,
      "isRtb" to transaction.waterfallDefinitionInformation.definition.isRealTimeBidding
    ))

    eventBus.onNext(transaction.toCacheRequestEvent())
  }

  private fun trackCacheSuccessEvent(transaction: CacheAdTransaction) {
    log.debug("cache success", mapOf(
      "type" to LogType.CACHE,
      "placementId" to transaction.placementId,
      "adType" to transaction.waterfallDefinitionInformation.definition.adType,
      "providerId" to transaction.waterfallDefinitionInformation.definition.providerId,
      "isRtb" to transaction.waterfallDefinitionInformation.definition.isRealTimeBidding
    ))
    eventBus.onNext(transaction.toCacheSuccessEvent())
  }

  private fun trackCacheFailedEvent(transaction: CacheAdTransaction) {
    log.debug("cache fail", mapOf(
      "type" to LogType.CACHE,
      "placementId" to transaction.placementId,
      "adType" to transaction.waterfallDefinitionInformation.definition.adType,
      "providerId" to transaction.waterfallDefinitionInformation.definition.providerId,
      "isRtb" to transaction.waterfallDefinitionInformation.definition.isRealTimeBidding
    ))
    eventBus.onNext(transaction.toCacheFailEvent())
  }

  private fun trackCacheFailedByTimeoutEvent(transaction: CacheAdTransaction) {
    log.debug("cache timeout", mapOf(
      "type" to LogType.CACHE,
      "placementId" to transaction.placementId,
      "adType" to transaction.waterfallDefinitionInformation.definition.adType,
      "providerId" to transaction.waterfallDefinitionInformation.definition.providerId,
      "isRtb" to transaction.waterfallDefinitionInformation.definition.isRealTimeBidding
    ))
    eventBus.onNext(transaction.toCacheTimeoutEvent())
  }
}
