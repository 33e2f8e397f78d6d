package com.brirarix.libs.ads.core.domain.events

/**
 * Result of caching one waterfall entry: the provider, placement and position it came from.
 */
data class WaterfallRoutineResult(
    val result: WaterfallExecutionResult,
    val providerId: String,
    val position: Int,
    val placementId: String
)
