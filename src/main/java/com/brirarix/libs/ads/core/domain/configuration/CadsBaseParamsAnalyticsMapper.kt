/*
 * Builds the base parameter map that is shared by every Cads analytics event. Device info arrives
 * asynchronously; when it resolves, the current time, SDK version and session data are read and
 * combined with the device fields. The map is mutable because CadsAnalyticsLogger adds each
 * event's params into it.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.analytics.SDKVersionService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider

import io.reactivex.Single

class CadsBaseParamsAnalyticsMapper(
    private val deviceInfoService: DeviceInfoService,
    private val timer: Timer,
    private val sessionService: SessionService,
    private val sdkVersionService: SDKVersionService
) {
    fun get(): Single<MutableMap<String, Any>> {
        return deviceInfoService.get()
            .map {
                // The timestamp is taken when device info resolves, not when get() is called.
                val currentTimeMillis = timer.currentTimeMillis()
                val sessionInfo = sessionService.get()
                mutableMapOf(
                    "adsTimestamp" to currentTimeMillis,
                    "sdkVersion" to sdkVersionService.get(),

                    "country" to it.geoLocationInfo.country,
                    "connection_type" to it.deviceConnectionType.toTrackingValue(),

                    "userType" to sessionInfo.userType.toTrackingValue(),
                    "customSegmentationTags" to GsonProvider.gsonInstance.toJson(sessionInfo.customSegmentationTags),
                    "id_for_vendor" to it.idForAdvertiser,
                    "custom_user_id" to (sessionInfo.customUserId ?: sessionInfo.firstInstallId),
                    "extraInfo" to GsonProvider.gsonInstance.toJson(sessionService.get().extraInfo)
                )
            }
    }
}
