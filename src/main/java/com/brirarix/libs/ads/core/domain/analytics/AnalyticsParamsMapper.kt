/*
 * Builds the flat parameter map attached to each tracked analytics event by merging device
 * details, session data, ad configuration, SDK version and consent data with a few values taken
 * from the event's own params. The map step runs only when the device info Single emits, and reads
 * session and config data at that moment. Nested objects become JSON strings and flags become 1 or
 * 0, so each value is a scalar or a string.
 */
package com.brirarix.libs.ads.core.domain.analytics

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider
import io.reactivex.Single

class AnalyticsParamsMapper(
    private val deviceInfoService: DeviceInfoService,
    private val sessionService: SessionService,
    private val adsConfigSource: AdsConfigSource,
    private val adsConfig: AdsConfig,
    private val timer: Timer,
    private val sdkVersionService: SDKVersionService,
    private val regulationConsentService: RegulationConsentService?,
    private val gson: Gson
) {

    fun map(trackeable: Trackeable): Single<MutableMap<String, Any>> {
        // Read before subscribing to device info, so the timestamp marks when mapping was
        // requested rather than when device data arrived.
        val adsTimestamp = timer.currentTimeMillis()

        return deviceInfoService.get()
            .map { deviceInfo ->
                val sessionInfo = sessionService.get()
                val extraInfo = GsonProvider.gsonInstance.toJson(sessionInfo.extraInfo)

                // custom_user_id falls back to firstInstallId when customUserId is null;
                // privacyRegulations holds Gson's "null" string when there is no consent service,
                // and otherwise the apply block below writes it again.
                mutableMapOf<String, Any>(
                    "adsTimestamp" to adsTimestamp,
                    "sdkVersion" to sdkVersionService.get(),
                    "adsEnabled" to adsConfig.adsEnabled.toTrackingValue(),
                    "country" to deviceInfo.geoLocationInfo.country,
                    "connection_type" to deviceInfo.deviceConnectionType.toTrackingValue(),
                    "userType" to sessionInfo.userType.toTrackingValue(),
                    "customSegmentationTags" to GsonProvider.gsonInstance.toJson(sessionInfo.customSegmentationTags),
                    "adsConfigSource" to adsConfigSource.toTrackingCode(),
                    "id_for_vendor" to deviceInfo.idForAdvertiser,
                    "custom_user_id" to (sessionInfo.customUserId
                        ?: sessionInfo.firstInstallId),
                    "extraInfo" to extraInfo,
                    "availableProcessors" to deviceInfo.availableProcessors,
                    "availableMemoryInMb" to deviceInfo.deviceMemory.availableMemoryInMb,
                    "totalMemoryInMb" to deviceInfo.deviceMemory.totalMemoryInMb,
                    "lowMemoryThresholdInMb" to deviceInfo.deviceMemory.lowMemoryThresholdInMb,
                    "privacyRegulations" to gson.toJson(regulationConsentService?.analyticsData),
                    "webviewPackageVersion" to deviceInfo.webViewPackageVersion,
                    "experiments" to gson.toJson(adsConfig.experiments)
                ).apply {

                    regulationConsentService?.let {
                        put("privacyRegulations", gson.toJson(regulationConsentService.analyticsData))
                    }

                    // Battery data is added only when this feature flag is on, so the key may be
                    // absent.
                    if (adsConfig.features.batteryInfoTrackingActive) {
                        put("batteryInfo", gson.toJson(deviceInfo.batteryInfo))
                    }

                    val eventParams = trackeable.toAnalytics().params

                    // Only these event params are copied, each skipped when missing or null;
                    // isFallbackDisplay always gets the same value as isCrosspromoWaterfall.
                    val isCrosspromoWaterfall = eventParams["isCrosspromoWaterfall"]
                    isCrosspromoWaterfall?.let {
                        put("isCrosspromoWaterfall", isCrosspromoWaterfall)
                        put("isFallbackDisplay", isCrosspromoWaterfall)
                    }

                    val cachedProviders = eventParams["cachedProviders"]
                    cachedProviders?.let { put("cachedProviders", cachedProviders) }

                    put("waterfallTags", getWaterfallTags(eventParams))
                }
            }
    }

    /**
     * Matches the event's "type" param against each AdType's string form and joins that type's
     * configured tags with commas, so tags a and b give "a,b"; a missing, non-string or unmatched
     * type returns an empty string.
     */
    private fun getWaterfallTags(eventParams: Map<String, Any?>): String {
        return when (eventParams["type"] as? String) {
            AdType.INTERSTITIAL.toString() -> adsConfig.getTagsFor(AdType.INTERSTITIAL)
            AdType.REWARDED_VIDEO.toString() -> adsConfig.getTagsFor(AdType.REWARDED_VIDEO)
            AdType.BANNER.toString() -> adsConfig.getTagsFor(AdType.BANNER)
            else -> return ""
        }.joinToString(",")
    }

    /**
     * Turns true into 1 and false into 0 for the payload.
     */
    private fun Boolean.toTrackingValue() = if (this) 1 else 0
}
