/*
 * Pairs a waterfall definition with its original position and delegates the cache check to the
 * definition.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.WaterfallDefinition

class MergedEntry(
    val positionOnOriginalWaterfall: Int,
    val originalWaterfallEntry: WaterfallDefinition
) {

    fun hasCache(): Boolean = originalWaterfallEntry.hasCache()
}
