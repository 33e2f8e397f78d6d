/*
 * Merge outcome that wraps the merged entries built by the merge service.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

class MergeWaterfallResultSuccess(
    val waterfallEntries: MergedCachedEntries
) : MergeWaterfallResult
