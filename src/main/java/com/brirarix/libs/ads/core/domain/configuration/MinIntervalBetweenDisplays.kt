/*
 * Holds a minimum gap in milliseconds between displays of one ad type, with an on/off flag.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType

class MinIntervalBetweenDisplays(
    val minIntervalInMilliseconds: Int,
    val adType: AdType,
    val enabled: Boolean
)
