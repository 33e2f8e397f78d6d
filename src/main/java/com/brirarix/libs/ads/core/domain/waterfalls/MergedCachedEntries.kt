/*
 * Outcome of a merge: the filtered entries, the waterfall they came from, whether an RTB bid was
 * merged, and the reason when policy left nothing.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.events.ProviderType

class MergedCachedEntries(
    val entries: List<MergedEntry>,
    val originalWaterfall: Waterfall,
    val hasBid: Boolean,
    val reasonForEmpty: DisplayFailedReason?
) {

    /**
     * This is true only when there are no entries, no original definitions and no merged bid.
     * Entries removed by policy or by the cache filter alone do not make it empty.
     */
    fun isEmpty(): Boolean = entries.isEmpty() &&
            originalWaterfall.definitions.isEmpty() &&
            !hasBid

    /**
     * Each entry maps to a CachedProvider, with its type derived from the definition's RTB flag.
     */
    fun toEventAttribute(): List<CachedProvider> {
        return entries.map {
            CachedProvider(
                providerId = it.originalWaterfallEntry.providerId,
                placementId = it.originalWaterfallEntry.placementId,
                providerType = ProviderType.from(it.originalWaterfallEntry.isRealTimeBidding)
            )
        }
    }

    /**
     * Returns false only for EMPTY_WATERFALL and NO_AD_AVAILABLE, the reasons set when the list
     * was empty before policies. A null reason or any policy reason gives true.
     */
    fun hasHigherPriorityThanNoInternetConnection(): Boolean {
        return !(DisplayFailedReason.EMPTY_WATERFALL == reasonForEmpty
                || DisplayFailedReason.NO_AD_AVAILABLE == reasonForEmpty)
    }
}
