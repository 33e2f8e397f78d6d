/*
 * Holds the ads configuration payload as a Gson-mapped data class. Each property binds to the
 * snake_case JSON key named in its @SerializedName. Nested sections such as media types,
 * providers, waterfalls, bidding, crosspromo, logging, segments and features are parsed into their
 * own response types.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable because Gson leaves a field null when its key is absent, so readers
 * must supply defaults. The experiments map keeps untyped values, which Gson reads as nested maps,
 * lists, strings, Double numbers or Booleans.
 */
data class ConfigurationResponse(
    @SerializedName("ads_enabled") val adsEnabled: Boolean?,
    @SerializedName("test_mode_status") val testModeStatus: String?,
    @SerializedName("publisher_id") val publisherId: String?,
    @SerializedName("application_id") val applicationId: String?,
    @SerializedName("sdk_provider") val sdkProvider: String?,
    @SerializedName("sdk_version") val sdkVersion: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("media_types") val mediaTypes: ConfigurationResponseMediaTypes?,
    @SerializedName("providers") val providers: List<ConfigurationResponseProviders>?,
    @SerializedName("waterfalls") val waterfalls: ConfigurationResponseWaterfalls?,
    @SerializedName("real_time_bidding") val realTimeBidding: ConfigurationResponseRealTimeBidding?,
    @SerializedName("crosspromo") val crosspromo: ConfigurationResponseCrosspromo?,
    @SerializedName("sdk_logging_configuration") val sdkLogginConfiguration: ConfigurationResponseSdkLogging?,
    @SerializedName("provider_initialization") val providerInitialization: ConfigurationProviderInitialization?,
    @SerializedName("segments") val segments: ConfigurationSegments?,
    @SerializedName("min_time_between_opportunities_in_milliseconds") val minTimeBetweenOpportunitiesInMilliseconds: Long?,
    @SerializedName("experiments") val experiments: Map<String, Any>?,
    @SerializedName("features") val features: ConfigurationFeatures?
)
