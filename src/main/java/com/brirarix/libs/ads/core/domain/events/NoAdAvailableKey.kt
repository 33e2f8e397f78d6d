/*
 * Map key for no-ad records, telling entries apart by ad type only.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType

data class NoAdAvailableKey(
    val adType: AdType
)
