/*
 * Each constant supplies its own integer for tracking; primary, the only constant, gives 0.
 */
package com.brirarix.libs.ads.core.domain.events

/**
 * Kind of waterfall an event comes from, sent under "isCrosspromoWaterfall": 0 primary.
 */
enum class WaterfallType {
    primary {
        override fun toTrackingValue(): Int = 0
    };

    abstract fun toTrackingValue(): Int
}
