/*
 * Merge outcome that carries the Error behind the rejection.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

class MergeWaterfallResultRejected(val error: Error): MergeWaterfallResult
