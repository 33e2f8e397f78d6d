/*
 * Holds an in-memory map of the latest StartedWaterfallCacheContext, keyed by a WaterfallKey built
 * from the waterfall's ad type alone. put overwrites any earlier context stored under the same
 * key. get falls back to a NullRoutineContext, and doWithStartedRoutine runs one of two callbacks
 * depending on whether a context was stored.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType

class CacheRoutineStatusRepository {

    private val cacheRoutineStatus =
        mutableMapOf<WaterfallKey, StartedWaterfallCacheContext>()

    fun put(startedWaterfallCacheContext: StartedWaterfallCacheContext) {
        val key = WaterfallKey(startedWaterfallCacheContext.waterfall.adType)
        cacheRoutineStatus[key] = startedWaterfallCacheContext
    }

    fun get(adType: AdType): CacheContext {
        val key = WaterfallKey(adType)
        // A missing entry yields a new NullRoutineContext with position -1, so callers never
        // receive null.
        return cacheRoutineStatus[key] ?: NullRoutineContext()
    }

    fun <T>doWithStartedRoutine(adType: AdType, actionIfFound: (StartedWaterfallCacheContext) -> T, actionIfNotFound: () -> T): T {
        val key = WaterfallKey(adType)
        val context = cacheRoutineStatus[key]
        return if (context == null) actionIfNotFound() else actionIfFound(context)
    }

}
