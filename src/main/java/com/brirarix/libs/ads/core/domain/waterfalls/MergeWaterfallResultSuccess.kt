package com.brirarix.libs.ads.core.domain.waterfalls

/**
 * Success can still hold no entries; reasonForEmpty then explains why.
 */
internal class MergeWaterfallResultSuccess(
    val waterfallEntries: MergedCachedEntries
) : MergeWaterfallResult
