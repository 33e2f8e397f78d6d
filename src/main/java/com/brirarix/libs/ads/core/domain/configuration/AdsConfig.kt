/*
 * Holds one parsed ad configuration and answers the queries the rest of the ad library makes
 * against it: whether a provider, an ad type or a feature is active, which waterfall entries, tags
 * and placements apply, and the per-type limits and timeouts. Every answer is worked out on each
 * call from the nested configuration objects passed to the constructor, with `when` switches over
 * AdType choosing the matching sub-configuration. The companion object supplies a fully inactive
 * instance to use when no real configuration is available.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.generic.GenericProvider
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationFeatures

/**
 * Being a data class, copy() with changed nested configs yields a new instance whose derived
 * answers follow the new values, since nothing below is cached except the interstitials reference.
 */
data class AdsConfig constructor(
    val adsEnabled: Boolean,
    val testMode: AdsStatus,
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val platform: Platform,
    val mediaTypes: MediaTypes,
    val providersConfiguration: AdsProvidersConfigs,
    val waterfallsConfiguration: WaterfallsConfiguration,
    val realTimeBiddingConfiguration: RealTimeBiddingConfiguration,
    val crosspromoConfiguration: CrosspromoConfiguration,
    val loggingConfiguration: LoggingConfiguration,
    val providerInitialization: ProviderInitialization,
    val segments: Segments,
    val minTimeBetweenOpportunitiesInMilliseconds: Long,
    val experiments: Map<String, Any>,
    val features: ConfigurationFeatures
) {
    /**
     * Takes the interstitials config reference once at construction, and the first-session getter
     * below reads through it.
     */
    private val interstitialsConfig = mediaTypes.interstitialsConfig
    /**
     * True only when both statuses are ACTIVE; for example status ACTIVE with
     * statusForFirstSession INACTIVE gives false, and so does the reverse.
     */
    val interstitialsForFirstSessionEnabled
        get() = interstitialsConfig.status == AdsStatus.ACTIVE &&
            interstitialsConfig.statusForFirstSession == AdsStatus.ACTIVE

    /**
     * The generic provider always counts as ACTIVE with no reasons, before any lookup; any other
     * provider takes the status and reasons of its configured entry.
     */
    fun getProviderStatus(provider: ProviderService): Pair<AdsStatus, List<String>> {
        if (provider.providerId == GenericProvider.providerId) {
            return Pair(AdsStatus.ACTIVE, emptyList())
        }

        // The list is rebuilt on every call, and ids are compared as strings; if two entries share
        // an id, find returns the first one.
        val providerCfg = providersConfiguration.toAdsProviderConfigList()
            .find {
                it.id.toString() == provider.providerId
            } ?: return Pair(AdsStatus.INACTIVE, listOf("not found in configuration"))
        return Pair(providerCfg.status, providerCfg.reasons)
    }

    /**
     * The main waterfall counts unconditionally, but crosspromo and RTB placements count only
     * while those sections are ACTIVE, and nothing counts when adsEnabled is false. Example: ads
     * on, RTB INACTIVE, provider listed only under RTB gives false.
     */
    fun hasPlacements(providerId: String): Boolean {
        val hasPlacementsInWaterfall = waterfallsConfiguration.hasPlacements(providerId)

        val hasPlacementsInCategory = this.isCrosspromoEnabled &&
            crosspromoConfiguration.waterfallsConfiguration.hasPlacements(providerId)

        val hasPlacementsByProviderId = this.isRtbEnabled &&
            this.realTimeBiddingConfiguration.hasPlacements(providerId)
        // All three lookups run before adsEnabled is checked, so the master switch only filters
        // the combined result.
        return this.adsEnabled && (hasPlacementsInWaterfall
            || hasPlacementsInCategory
            || hasPlacementsByProviderId
            )
    }

    /**
     * Reads the main waterfall only; crosspromo entries come from getCrosspromoEntriesFor. The
     * when has no else branch, so each new AdType value must be handled here and in the switches
     * below.
     */
    fun getEntriesFor(adType: AdType): List<WaterfallConfigurationEntry> {
        return when (adType) {
            AdType.INTERSTITIAL -> waterfallsConfiguration.interstitialWaterfallConfig.entries
            AdType.REWARDED_VIDEO -> waterfallsConfiguration.rewardedVideoWaterfallConfig.entries
            AdType.BANNER -> waterfallsConfiguration.bannersWaterfallConfig.entries
        }
    }

    /**
     * Tags come from the same per-type waterfall config as getEntriesFor.
     */
    fun getTagsFor(adType: AdType): List<String> {
        return when (adType) {
            AdType.INTERSTITIAL -> waterfallsConfiguration.interstitialWaterfallConfig.tags
            AdType.REWARDED_VIDEO -> waterfallsConfiguration.rewardedVideoWaterfallConfig.tags
            AdType.BANNER -> waterfallsConfiguration.bannersWaterfallConfig.tags
        }
    }

    /**
     * Returns the crosspromo entries whatever the crosspromo status is, so callers that need the
     * ACTIVE check must use isCrosspromoEnabled themselves.
     */
    fun getCrosspromoEntriesFor(adType: AdType): List<WaterfallConfigurationEntry> {
        return when (adType) {
            AdType.INTERSTITIAL ->
                crosspromoConfiguration.waterfallsConfiguration.interstitialWaterfallConfig.entries
            AdType.REWARDED_VIDEO ->
                crosspromoConfiguration.waterfallsConfiguration.rewardedVideoWaterfallConfig.entries
            AdType.BANNER -> crosspromoConfiguration.waterfallsConfiguration.bannersWaterfallConfig.entries
        }
    }

    /**
     * Returned as an Int in milliseconds straight from the media type config, with no default
     * substituted.
     */
    fun getCacheTimeOutForAdType(adType: AdType): Int {
        return when (adType) {
            AdType.INTERSTITIAL -> mediaTypes.interstitialsConfig.cacheTimeoutInMilliseconds
            AdType.BANNER -> mediaTypes.bannersConfig.cacheTimeoutInMilliseconds
            AdType.REWARDED_VIDEO -> mediaTypes.rewardedVideosConfig.cacheTimeoutInMilliseconds
        }
    }

    /**
     * Null when the waterfall config carries no tracking id, as in every waterfall of
     * disabledConfig.
     */
    fun getTrackingId(adType: AdType): String? {
        return when (adType) {
            AdType.BANNER -> waterfallsConfiguration.bannersWaterfallConfig.trackingId
            AdType.INTERSTITIAL -> waterfallsConfiguration.interstitialWaterfallConfig.trackingId
            AdType.REWARDED_VIDEO -> waterfallsConfiguration.rewardedVideoWaterfallConfig.trackingId
        }
    }

    /**
     * Needs both the RTB section to be ACTIVE and the provider to have RTB placements.
     */
    fun isRtbEnabled(providerId: String): Boolean {
        return isRtbEnabled && realTimeBiddingConfiguration.hasPlacements(providerId)
    }

    val isRtbEnabled: Boolean
        get() = realTimeBiddingConfiguration.status == AdsStatus.ACTIVE

    /**
     * Compared with INACTIVE directly instead of negating isRtbEnabled, so the two agree only
     * while the status is ACTIVE or INACTIVE.
     */
    val isRtbDisabled: Boolean
        get() = realTimeBiddingConfiguration.status == AdsStatus.INACTIVE

    /**
     * Function form of the adsEnabled property, returning the same constructor value.
     */
    fun adsEnabled(): Boolean = adsEnabled

    fun adsDisabled(): Boolean = !adsEnabled

    val isCrosspromoEnabled: Boolean
        get() = crosspromoConfiguration.status == AdsStatus.ACTIVE

    fun adTypeEnabled(adType: AdType): Boolean {
        return when (adType) {
            AdType.BANNER -> mediaTypes.bannersConfig.status == AdsStatus.ACTIVE
            AdType.INTERSTITIAL -> mediaTypes.interstitialsConfig.status == AdsStatus.ACTIVE
            AdType.REWARDED_VIDEO -> mediaTypes.rewardedVideosConfig.status == AdsStatus.ACTIVE
        }
    }

    /**
     * Checked against INACTIVE rather than as the negation of adTypeEnabled, matching the pattern
     * used for RTB.
     */
    fun adTypeDisabled(adType: AdType): Boolean {
        return when (adType) {
            AdType.BANNER -> mediaTypes.bannersConfig.status == AdsStatus.INACTIVE
            AdType.INTERSTITIAL -> mediaTypes.interstitialsConfig.status == AdsStatus.INACTIVE
            AdType.REWARDED_VIDEO -> mediaTypes.rewardedVideosConfig.status == AdsStatus.INACTIVE
        }
    }

    /**
     * Only interstitials carry a configured interval and a true flag; banners and rewarded videos
     * get 0 with the flag false. For example disabledConfig gives 60000 ms with true for
     * INTERSTITIAL.
     */
    fun getMinIntervalBetweenDisplaysForAdType(adType: AdType): MinIntervalBetweenDisplays {
        return when (adType) {
            AdType.INTERSTITIAL -> {
                MinIntervalBetweenDisplays(
                    mediaTypes.interstitialsConfig.minIntervalInMilliseconds,
                    adType,
                    true
                )
            }
            AdType.BANNER, AdType.REWARDED_VIDEO -> {
                MinIntervalBetweenDisplays(0, adType, false)
            }
        }
    }

    /**
     * Same shape as the interval lookup: the interstitial cap comes from config with flag true,
     * the other types get 0 with flag false.
     */
    fun getMaxImpressionPerSessionForAdType(adType: AdType): MaxImpressions {
        return when (adType) {
            AdType.INTERSTITIAL -> {
                MaxImpressions(
                    mediaTypes.interstitialsConfig.maxImpressionsPerSession,
                    adType,
                    true
                )
            }
            AdType.BANNER, AdType.REWARDED_VIDEO -> {
                MaxImpressions(0, adType, false)
            }
        }
    }

    /**
     * Looks only at statusForFirstSession, unlike interstitialsForFirstSessionEnabled, which also
     * requires the general interstitial status to be ACTIVE.
     */
    fun adTypeDisabledForFirstSession(adType: AdType) = when (adType) {
        AdType.BANNER -> mediaTypes.bannersConfig.statusForFirstSession == AdsStatus.INACTIVE
        AdType.INTERSTITIAL ->
            mediaTypes.interstitialsConfig.statusForFirstSession == AdsStatus.INACTIVE
        AdType.REWARDED_VIDEO ->
            mediaTypes.rewardedVideosConfig.statusForFirstSession == AdsStatus.INACTIVE
    }

    /**
     * The banner wait is a fixed constant, while rewarded and interstitial waits come from config;
     * in disabledConfig both configured waits are 0.
     */
    fun maxWaitForViewClose(adType: AdType): Long {
        return when (adType) {
            AdType.BANNER -> Constants.DEFAULT_MAX_VIEW_CLOSE_WAIT_BANNER_IN_MILLIS
            AdType.REWARDED_VIDEO -> mediaTypes.rewardedVideosConfig.maxWaitForViewCloseInMilliseconds
            AdType.INTERSTITIAL -> mediaTypes.interstitialsConfig.maxWaitForViewCloseInMilliseconds
        }
    }

    /**
     * Goes through every RTB provider whose id matches, merges their placements, keeps those of
     * the requested media type, drops empty ids and returns the first. Example: placements with
     * ids "" and "p1" for BANNER give "p1"; no match gives null. It does not check whether RTB is
     * ACTIVE.
     */
    fun placementIdFor(providerId: String, adType: AdType): String? {
        return this.realTimeBiddingConfiguration.rtbProviders
            .asSequence()
            .filter { it.id == providerId }
            .map { it.adPlacements }
            .flatten()
            .filter { it.mediaType == adType }
            .map { it.id }
            .filter { it.isNotEmpty() }
            .firstOrNull()
    }

    /**
     * Test mode counts as active only for ACTIVE, so any other status keeps it off.
     */
    fun isTestModeActive(): Boolean = testMode == AdsStatus.ACTIVE

    /**
     * Reads the separate paying-user status of each media type, independent of its general status.
     */
    fun areAdsActiveForPayingUser(adType: AdType): Boolean {
        return when (adType) {
            AdType.BANNER -> mediaTypes.bannersConfig.statusForPayingUsers == AdsStatus.ACTIVE
            AdType.INTERSTITIAL ->
                mediaTypes.interstitialsConfig.statusForPayingUsers == AdsStatus.ACTIVE
            AdType.REWARDED_VIDEO ->
                mediaTypes.rewardedVideosConfig.statusForPayingUsers == AdsStatus.ACTIVE
        }
    }

    /**
     * Companion holding the fallback factory below.
     */
    companion object {
        /**
         * Fallback configuration with ads off and every ad type, RTB, crosspromo and logging
         * INACTIVE. Because adsEnabled is false, hasPlacements is always false here. Timeouts and
         * intervals are still non-zero so lookups return usable numbers. For example, the banner
         * refresh interval is 30000 ms.
         * The waterfalls have no tracking id and empty lists, so the entry, tag and crosspromo
         * lookups return empty lists and getTrackingId returns null.
         */
        fun disabledConfig(): AdsConfig {
            // Each call builds a new instance. Every waterfall, including the crosspromo ones, is
            // built with a null tracking id and two empty lists.
            return AdsConfig(
                adsEnabled = false,
                testMode = AdsStatus.INACTIVE,
                publisherId = "",
                applicationId = "",
                sdkProvider = Constants.DEFAULT_SDK_PROVIDER,
                platform = Platform.ANDROID,
                mediaTypes = MediaTypes(
                    rewardedVideosConfig = RewardedVideosConfig(
                        status = AdsStatus.INACTIVE,
                        statusForFirstSession = AdsStatus.INACTIVE,
                        statusForPayingUsers = AdsStatus.INACTIVE,
                        cacheTimeoutInMilliseconds = Constants.DEFAULT_TIMEOUT_IN_MILLIS,
                        cacheMaxRetries = 2,
                        maxWaitForViewCloseInMilliseconds = 0
                    ),
                    interstitialsConfig = InterstitialsConfig(
                        status = AdsStatus.INACTIVE,
                        statusForFirstSession = AdsStatus.INACTIVE,
                        statusForPayingUsers = AdsStatus.INACTIVE,
                        cacheTimeoutInMilliseconds = Constants.DEFAULT_TIMEOUT_IN_MILLIS,
                        maxWaitForViewCloseInMilliseconds = 0,
                        maxImpressionsPerSession = Constants.DEFAULT_MAX_INTERSTITIALS_IMPRESSIONS_PER_SESSION,
                        cacheMaxRetries = 2,
                        minIntervalInMilliseconds = 60000
                    ),
                    bannersConfig = BannersConfig(
                        status = AdsStatus.INACTIVE,
                        statusForFirstSession = AdsStatus.INACTIVE,
                        statusForPayingUsers = AdsStatus.INACTIVE,
                        ignoreStopRotation = AdsStatus.INACTIVE,
                        cacheTimeoutInMilliseconds = Constants.DEFAULT_TIMEOUT_IN_MILLIS,
                        timeBetweenReloadsInMilliseconds = Constants.DEFAULT_BANNER_RELOAD_TIME_IN_MILLIS,
                        auctionWaitTimeoutInMilliseconds = Constants.BANNER_AUCTION_WAIT_TIMEOUT_IN_MILLIS
                    )
                ),
                providersConfiguration = AdsProvidersConfigs(),
                waterfallsConfiguration = WaterfallsConfiguration(
                    interstitialWaterfallConfig = WaterfallConfiguration(
                        null,
                        emptyList(),
                        emptyList()
                    ),
                    rewardedVideoWaterfallConfig = WaterfallConfiguration(
                        null,
                        emptyList(),
                        emptyList()
                    ),
                    bannersWaterfallConfig = WaterfallConfiguration(
                        null,
                        emptyList(),
                        emptyList()
                    )
                ),
                realTimeBiddingConfiguration = RealTimeBiddingConfiguration(
                    status = AdsStatus.INACTIVE,
                    exchangeHost = "exchange.ads.example:443",
                    auctionExpirationInMilliseconds = 60000,
                    tls = "true",
                    render = RenderConfiguration(
                        "",
                        Mopub(UnitId("", "", ""))
                    ),
                    rtbProviders = emptyList()
                ),
                crosspromoConfiguration = CrosspromoConfiguration(
                    status = AdsStatus.INACTIVE,
                    openingOneTimeAd =
                    OpeningOneTimeAd(
                        status = AdsStatus.INACTIVE,
                        currentCampaign = null,
                        mediaType = null,
                        timeOutInMilliseconds = null
                    ),
                    waterfallsConfiguration = WaterfallsConfiguration(
                        interstitialWaterfallConfig = WaterfallConfiguration(
                            null,
                            emptyList(),
                            emptyList()
                        ),
                        rewardedVideoWaterfallConfig = WaterfallConfiguration(
                            null,
                            emptyList(),
                            emptyList()
                        ),
                        bannersWaterfallConfig = WaterfallConfiguration(
                            null,
                            emptyList(),
                            emptyList()
                        )
                    )
                ),
                loggingConfiguration = LoggingConfiguration(
                    status = AdsStatus.INACTIVE,
                    logLevel = LogLevel.NONE
                ),
                providerInitialization = ProviderInitialization(maxParallelization = Constants.DEFAULT_PROVIDER_INITIALIZATION_MAX_PARALLELIZATION, initTimeoutInMs = Constants.DEFAULT_INIT_TIMEOUT_IN_MS),
                segments = Segments.emptySegments(),
                minTimeBetweenOpportunitiesInMilliseconds = Constants.DEFAULT_MIN_TIME_BETWEEN_OPPORTUNITIES_IN_MILLIS,
                experiments = emptyMap(),
                features = ConfigurationFeatures(null)
            )
        }
    }
}
