/*
 * Starts the initialization cache for each waterfall in list order. concatMapCompletable runs one
 * startCache at a time, so an error stops the remaining waterfalls and an empty list completes at
 * once.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import io.reactivex.Completable
import io.reactivex.rxkotlin.toObservable

class InitializeWaterfalls(
  private val waterfalls: List<Waterfall>,
  private val waterfallRoutineExecutor: WaterfallRoutineExecutor
) {
  operator fun invoke(): Completable {
    return waterfalls.toObservable().concatMapCompletable {
      waterfallRoutineExecutor.startCache(source =
        CacheExecutionSource.initialization, waterfall = it
      )
    }
  }
}
