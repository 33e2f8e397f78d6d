/*
 * Holds the keys used in analytics parameter maps as compile-time constants, so every sender
 * spells a key the same way. Several constant names differ from the string they send, so match
 * what a backend receives by the string value, not by the constant name.
 */
package com.brirarix.libs.ads.core.domain.analytics

object AnalyticsEventsParams {
    const val experiments: String = "experiments"
    const val adapterVersion: String = "adapterVersion"
    /**
     * Sent as "type", not "adType".
     */
    const val adType: String = "type"
    const val adsEnabled = "adsEnabled"
    const val adsConfigSource = "adsConfigSource"
    const val adsTimestamp = "adsTimestamp"
    const val auctionId = "auctionId"
    const val auctionRoutineId = "auctionRoutineId"
    const val availableMemoryInMb = "availableMemoryInMb"
    const val availableProcessors = "availableProcessors"
    const val country: String = "country"
    const val cachedProviders: String = "cachedProviders"
    /**
     * These two keys, like a few others below, use snake_case while most keys here are camelCase;
     * backends see each value exactly as written.
     */
    const val actualTimeBetweenOpportunities: String = "actual_time_between_opportunities"
    const val connectionType: String = "connection_type"
    const val bannerPreloadRoutineResult: String = "bannerPreloadRoutineResult"
    const val bannerPreloadRoutineStatus: String = "bannerPreloadRoutineStatus"
    const val cacheId: String = "cacheId"
    const val cacheRoutineResult: String = "cacheRoutineResult"
    /**
     * Sent under the short key "source".
     */
    const val cacheRoutineSource: String = "source"
    const val customUserId: String = "custom_user_id"
    const val duration: String = "duration"
    const val endpoint: String = "endpoint"
    const val error: String = "error"
    const val failingProviders: String = "failingProviders"
    const val impressionType: String = "impressionType"
    const val customSegmentationTags = "customSegmentationTags"
    const val batteryInfo = "batteryInfo"
    const val mergePosition: String = "mergePosition"
    const val reason: String = "reason"
    const val retryAttempt: String = "retryAttempt"
    const val privacyRegulations: String = "privacyRegulations"
    const val sdkVersion: String = "sdkVersion"
    const val inactiveReasons: String = "inactiveReasons"
    const val initializationResult: String = "initializationResult"
    const val isFallbackDisplay: String = "isFallbackDisplay"
    /**
     * The key sent is "isCrosspromoWaterfall". Renaming the constant leaves that key unchanged,
     * while editing the string changes what backends receive.
     */
    const val isFallbackWaterfall: String = "isCrosspromoWaterfall"
    const val isRTB: String = "isRTB"
    const val lastVisitedPositionInWaterfall: String = "lastVisitedPositionInWaterfall"
    /**
     * Sent as "placement"; it is a different key from placementId below.
     */
    const val location: String = "placement"
    const val lowMemoryThresholdInMb: String = "lowMemoryThresholdInMb"
    const val minTimeBetweenOpportunities: String = "min_time_between_opportunities"
    const val opportunityId: String = "opportunityId"
    /**
     * Sent as "provider_placement_id".
     */
    const val placementId: String = "provider_placement_id"
    const val provider: String = "provider"
    const val providerInitMaxParallelization: String = "providerInitMaxParallelization"
    const val providerType: String = "providerType"
    const val configuredTimeout: String = "configuredTimeout"
    const val rotationCount: String = "rotationCount"
    const val segmentId: String = "segment_id"
    const val segmentTags: String = "segment_tags"
    const val status: String = "status"
    const val totalMemoryInMb: String = "totalMemoryInMb"
    const val trackingId: String = "trackingId"
    const val waterfallTags: String = "waterfallTags"
    const val waterfallPosition: String = "waterfallPosition"
    const val waterfallSize: String = "waterfallSize"
    const val userType: String = "userType"
    const val extraInfo: String = "extraInfo"
    /**
     * The value spells "webviewPackageVersion" with a lowercase v, unlike the constant name.
     */
    const val webViewPackageVersion: String = "webviewPackageVersion"

    /**
     * A snake_case key set apart from the rest of the keys.
     */
    const val idForVendor = "id_for_vendor"
}
