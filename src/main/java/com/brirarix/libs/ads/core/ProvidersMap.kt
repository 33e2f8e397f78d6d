/*
 * Filters a provider map keyed by id, keeping either the providers the ads config marks active or
 * those that also take part in real-time bidding.
 */
package com.brirarix.libs.ads.core

import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.providers.ProviderService

internal fun Map<String, ProviderService>.getActiveProviders(adsConfig: AdsConfig): Map<String, ProviderService> =
    this.filterValues {
        // Only the status from the config pair is used; the second part is ignored.
        val (status, _) = adsConfig.getProviderStatus(it)
        AdsStatus.ACTIVE == status
    }


internal fun Map<String, ProviderService>.getRealTimeBiddingProviders(): Map<String, RealTimeBiddingProviderService> =
    this.filterValues { it is RealTimeBiddingProviderService }.map { it.key to it.value as RealTimeBiddingProviderService }.toMap()
