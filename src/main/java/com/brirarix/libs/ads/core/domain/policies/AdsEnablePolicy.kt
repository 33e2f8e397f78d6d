/*
 * Policy asked whether ads of one type are enabled, answering success or a reject result.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.AdType

interface AdsEnablePolicy : AdPolicy {
    fun adsEnabled(adType: AdType): ShowAdPolicyResult
}
