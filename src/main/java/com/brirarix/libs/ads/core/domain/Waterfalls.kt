/*
 * Builds one waterfall per ad type from the ads config and hands them out by type. start() fills
 * the three lateinit fields, so getWaterfallFor and getCacheableWaterfalls throw
 * UninitializedPropertyAccessException if either is called before it. Each waterfall takes its
 * tracking id, cache timeout and segment from the config for its type. Its config entries become
 * provider definitions, and all of them share one consent service.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfigurationEntry
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService

class Waterfalls(
    private val adsConfig: AdsConfig,
    private val providersMap: Map<String, ProviderService>,
    private val regulationConsentService: RegulationConsentService
) : WaterfallsRepo {

    lateinit var bannersWaterfall: Waterfall

    lateinit var interstitialWaterfall: Waterfall

    lateinit var rewardedWaterfall: Waterfall

    /**
     * Banners are left out, so only the interstitial and rewarded waterfalls are offered for
     * caching, in that order.
     */
    fun getCacheableWaterfalls(): List<Waterfall> = listOf(interstitialWaterfall, rewardedWaterfall)

    fun start() {
        interstitialWaterfall = buildWaterfallFor(AdType.INTERSTITIAL)
        rewardedWaterfall = buildWaterfallFor(AdType.REWARDED_VIDEO)
        bannersWaterfall = buildWaterfallFor(AdType.BANNER)
    }

    private fun buildWaterfallFor(adType: AdType): Waterfall {
        return Waterfall(
            trackingId = adsConfig.getTrackingId(adType),
            adType = adType,
            definitions = adsConfig.getEntriesFor(adType).toWaterfallDefinitions(
                adType = adType,
                timeout = adsConfig.getCacheTimeOutForAdType(adType),
                providersMap = providersMap,
                regulationConsentService = regulationConsentService
            ),
            segment = adsConfig.segments.getSegmentForAdType(adType)
        )
    }

    private fun List<WaterfallConfigurationEntry>.toWaterfallDefinitions(
        adType: AdType,
        timeout: Int,
        providersMap: Map<String, ProviderService>,
        regulationConsentService: RegulationConsentService
    ): List<WaterfallDefinition> {
        // Drops entries whose provider is not in the map or whose placement is null or empty, and
        // keeps config order for the rest. Example: entries (known, "p1"), (unknown, "p2") and
        // (known, null) give one definition, for "p1".
        return this
            .filter { providersMap.containsKey(it.providerId) && !it.placementId.isNullOrEmpty() }
            .map { toWaterfallDefinition(it, adType, providersMap, regulationConsentService, timeout) }
    }

    private fun toWaterfallDefinition(
        entry: WaterfallConfigurationEntry,
        adType: AdType,
        providers: Map<String, ProviderService>,
        regulationConsentService: RegulationConsentService,
        timeout: Int
    ): ClassicWaterfallDefinition {
        // On the path through the filter above, the provider lookup always finds a service and the
        // placement is never null. So neither the exception nor the empty-string fallback fires on
        // that path.
        return ClassicWaterfallDefinition(
            providerId = entry.providerId,
            adType = adType,
            placementId = entry.placementId ?: "",
            providerService = providers[entry.providerId]
                ?: throw IllegalStateException("provider service ${entry.providerId} is does not exists"),
            regulationConsentService = regulationConsentService,
            timeoutInMillis = timeout
        )
    }

    override fun getWaterfallFor(adType: AdType) = when (adType) {
        AdType.BANNER -> bannersWaterfall
        AdType.INTERSTITIAL -> interstitialWaterfall
        AdType.REWARDED_VIDEO -> rewardedWaterfall
    }
}
