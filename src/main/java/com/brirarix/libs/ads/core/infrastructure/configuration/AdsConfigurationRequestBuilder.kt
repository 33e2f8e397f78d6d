/*
 * Builds the query parameters for fetching the ads configuration from device information and
 * session metadata. getAdsConfigurationRequest maps the Single from DeviceInfoService into a
 * ConfigQueryParams, so nothing runs until that Single is subscribed. The result pairs a flat
 * string map of app, device and user fields with the session's custom segmentation tags.
 * UserType.toConfigurationRequest supplies the user type string used in that map.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.configuration.Platform
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService

import io.reactivex.Single

internal class AdsConfigurationRequestBuilder(
    private val appId: String,
    private val sdkProvider: String,
    private val deviceInfoService: DeviceInfoService,
    private val sessionService: SessionService
) {

    fun getAdsConfigurationRequest(): Single<ConfigQueryParams> {
        // The session is read inside map, so it reflects the state when device info arrives, not
        // when this method is called; a device info error skips the session read entirely.
        return deviceInfoService.get()
            .map { deviceInfo ->
                val sessionMetadata = sessionService.get()
                // A null build version falls back to the default constant before it is rendered
                // through toInt.
                val buildVersion = deviceInfo.buildVersion ?: Constants.BUILD_NUMBER_DEFAULT_VALUE
                // custom_user_id falls back to the first-install id when no custom id is set, so
                // the same value can also appear under device_id.fiu; dotted keys group device ids
                // and device statistics under shared prefixes.
                val queryParams = mapOf(
                    "application_id" to appId,
                    "platform" to Platform.ANDROID.platform,
                    "sdk_provider" to sdkProvider,
                    "sdk_version" to deviceInfo.sdkVersion,
                    "bundle_id" to deviceInfo.bundleId,
                    "application_version" to deviceInfo.appVersion,
                    "os_version" to deviceInfo.osVersion,
                    "region" to deviceInfo.geoLocationInfo.region,
                    "language" to deviceInfo.language,
                    "device_type" to deviceInfo.deviceType.toString(),
                    "timezone" to deviceInfo.timeZone.id,
                    "is_jail_broken" to deviceInfo.isRooted.toString(),
                    "connection_type" to deviceInfo.deviceConnectionType.toString(),
                    "device_model" to deviceInfo.model,
                    "fresh_install" to sessionMetadata.freshInstall.toString(),
                    "activation_date" to sessionMetadata.activationDate,
                    "build_number" to buildVersion.toInt().toString(),
                    "session_count" to sessionMetadata.sessionCount.toString(),
                    "days_active" to sessionMetadata.daysActive.toString(),
                    "user_type" to sessionMetadata.userType.toConfigurationRequest(),
                    "custom_user_id" to (sessionMetadata.customUserId ?: sessionMetadata.firstInstallId),
                    "device_id.gaid" to deviceInfo.idForAdvertiser,
                    "device_id.fiu" to sessionMetadata.firstInstallId,
                    "device_id.brirarix_id" to deviceInfo.brirarixId,
                    "device_id.app_set_id" to deviceInfo.appSetId,
                    "device.available_processors" to deviceInfo.availableProcessors.toString(),
                    "device.available_memory_in_mb" to deviceInfo.deviceMemory.availableMemoryInMb.toString(),
                    "device.total_memory_in_mb" to deviceInfo.deviceMemory.totalMemoryInMb.toString(),
                    "device.low_memory_threshold_in_mb" to deviceInfo.deviceMemory.lowMemoryThresholdInMb.toString(),
                    "device.webview_package_version" to deviceInfo.webViewPackageVersion,
                    "device.battery_percent" to deviceInfo.batteryInfo.percent.toString(),
                    "device.battery_status" to deviceInfo.batteryInfo.status.value.toString()
                )
                ConfigQueryParams(queryParams, sessionMetadata.customSegmentationTags)
            }
    }
}

/**
 * The when has no else branch, so it covers every UserType and a new constant stops compilation
 * until mapped; the invalid type maps to the upper-case USER_TYPE_INVALID.
 */
fun UserType.toConfigurationRequest(): String {
    return when (this) {
        UserType.PAYING_USER_USER_TYPE -> "paying_user"
        UserType.NON_PAYING_USER_USER_TYPE -> "non_paying_user"
        UserType.INVALID_USER_TYPE -> "USER_TYPE_INVALID"
    }
}
