package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.events.ProviderType

/**
 * Classifies an impression by how its provider was reached and gives it a numeric tracking value
 * from 1 to 3.
 */
enum class ImpressionType {
    Waterfall {
        override fun toTrackingValue() = 1
    },
    RTB {
        override fun toTrackingValue() = 2
    },
    RTBFallback {
        override fun toTrackingValue() = 3
    };

    abstract fun toTrackingValue(): Int

    companion object {
        /**
         * Regular providers are Waterfall. Otherwise a negative lastVisitedPosition or a position
         * at or before it gives RTB. For example, position 5 with last visited 3 gives
         * RTBFallback.
         */
        fun getImpressionType(
            providerType: ProviderType,
            positionOnOriginalWaterfall: Int,
            lastVisitedPosition: Int
        ) = when {
            providerType == ProviderType.regular -> Waterfall
            lastVisitedPosition < 0 -> RTB
            positionOnOriginalWaterfall <= lastVisitedPosition -> RTB
            else -> RTBFallback
        }
    }
}
