/*
 * Base outcome of an ad cache attempt, with helpers that map it to waterfall and analytics values.
 * Only the subclass type decides those mappings, not the fields.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.events.WaterfallExecutionResult

abstract class AdCacheResult(
    val success: Boolean,
    val reason: String? = null,
    val throwable: Throwable? = null,
    val cacheId: String? = null
)

fun AdCacheResult.toWaterfallExecutionResult(): WaterfallExecutionResult {
    /**
     * The type decides, not the success flag: only AdCacheResultSuccess counts as filled, and
     * timeouts and provider failures do not.
     */
    return if (this is AdCacheResultSuccess) {
        WaterfallExecutionResult.filled
    } else {
        WaterfallExecutionResult.notFilled
    }
}

fun AdCacheResult.toAnalyticsString(): String {
    // Timeout failures and successes both map to an empty string.
    return if (this is AdCacheResultProviderFail) {
        "no-successful-bid"
    } else {
        ""
    }
}
