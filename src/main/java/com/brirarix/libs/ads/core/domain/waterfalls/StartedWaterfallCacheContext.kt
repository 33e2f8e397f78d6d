/*
 * Records one started waterfall cache run: its id, waterfall, timestamp, last visited position,
 * status and source, and exposes the id and the position through CacheContext.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.Waterfall

data class StartedWaterfallCacheContext(
        val id: String,
        val waterfall: Waterfall,
        val timestamp: Long,
        val lastVisitedPosition: Int,
        val status: CacheRoutineStatus,
        val source: CacheExecutionSource
) : CacheContext {
    override val theLastVisitedPosition: Int
        get() = lastVisitedPosition

    override val identifier: String
        get() = id
}
