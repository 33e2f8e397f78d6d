/*
 * Classifies a provider as regular or real-time bidding and gives each type a numeric tracking
 * code.
 */
package com.brirarix.libs.ads.core.domain.events

enum class ProviderType {
    regular {
        override fun toTrackingValue(): Int = 0
    },
    realTimeBidding {
        override fun toTrackingValue(): Int = 1
    };

    abstract fun toTrackingValue(): Int

    companion object {
        /**
         * A provider with a bid maps to realTimeBidding, tracked as 1; without a bid it is
         * regular, tracked as 0.
         */
        fun from(hasBid: Boolean): ProviderType = if (hasBid) realTimeBidding else regular
    }
}
