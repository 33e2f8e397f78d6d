/*
 * Its constant names are sent verbatim, for example as cacheRoutineResult.
 */
package com.brirarix.libs.ads.core.domain.events

/**
 * Outcome of a cache or auction routine, sent as its name.
 */
enum class WaterfallExecutionResult {
    filled,
    notFilled
}
