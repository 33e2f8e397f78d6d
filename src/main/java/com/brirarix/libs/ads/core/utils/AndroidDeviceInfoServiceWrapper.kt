/*
 * Delivers the wrapped service's device info with its advertising id and bundle id replaced by any
 * values given in the override map.
 */
package com.brirarix.libs.ads.core.utils

import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import io.reactivex.Single

class AndroidDeviceInfoServiceWrapper(private val androidDeviceInfoService: AndroidDeviceInfoService,
                                   private val overrideParams: Map<String, String> = mapOf()
)
    : DeviceInfoService {

    override fun get(): Single<DeviceInfo> {
        return androidDeviceInfoService.get().map {
            // Each key is checked on its own, so a map holding only "gaid" still keeps the
            // device's bundle id.
            it.copy(
                    idForAdvertiser = overrideParams["gaid"] ?: it.idForAdvertiser,
                    bundleId = overrideParams["bundleId"] ?: it.bundleId)
        }
    }
}
