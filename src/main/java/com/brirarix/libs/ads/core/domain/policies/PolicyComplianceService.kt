/*
 * Answers two questions about an ad type by asking each matching policy in the repository and
 * keeping the first rejection in repository order. Show checks go to ShowAdPolicy instances and
 * enable checks go to AdsEnablePolicy instances, so a policy implementing both takes part in each.
 * Every answer is logged at debug level before it is returned.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class PolicyComplianceService(
    private val adPoliciesRepository: AdPoliciesRepository
) {
    private val log = Logger(
        PolicyComplianceService::class,
        LoggingPackage.POLICIES
    )

    fun shouldShowAd(adType: AdType, isRTBProvider: Boolean): ShowAdPolicyResult {
        // Because map is eager, every show policy runs before the first reject is picked. With no
        // policies or no rejects, a new success is returned.
        val result = adPoliciesRepository.policies()
            .filterIsInstance<ShowAdPolicy>()
            .map { it.shouldShowAd(adType, isRTBProvider) }
            .firstOrNull { it is ShowAdPolicyReject }
            ?: ShowAdPolicySuccess()
        log.debug("shouldShowAd policy result",
            mapOf(
                "type" to LogType.POLICY,
                "adType" to adType,
                "result" to result
            )
        )

        return result
    }

    fun adsEnabled(adType: AdType): ShowAdPolicyResult {
        // Uses the same first-reject rule as shouldShowAd, applied to enable policies.
        val result = adPoliciesRepository.policies()
            .filterIsInstance<AdsEnablePolicy>()
            .map { it.adsEnabled(adType) }
            .firstOrNull { it is ShowAdPolicyReject }
            ?: ShowAdPolicySuccess()
        log.debug("adsEnabled policy result",
            mapOf(
                "type" to LogType.POLICY,
                "adType" to adType,
                "result" to result
            )
        )

        return result
    }
}
