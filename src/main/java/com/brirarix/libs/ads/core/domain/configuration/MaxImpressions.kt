/*
 * An impression cap for one ad type with an enabled flag; as a plain class, it compares by
 * reference.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType

class MaxImpressions(
    val maxImpressions: Int,
    val adType: AdType,
    val enabled: Boolean
)
