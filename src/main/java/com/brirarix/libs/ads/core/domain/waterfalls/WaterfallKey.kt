/*
 * Keys waterfalls by ad type alone, so equality compares only that field.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType

data class WaterfallKey(val adType: AdType)
