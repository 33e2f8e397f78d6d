/*
 * Records the time a no-ad condition was stored for an ad type.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType

data class NoAdAvailableInformation(
    val adType: AdType,
    val timestamp: Long
)
