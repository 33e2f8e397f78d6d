/*
 * Single source of DeviceInfo; CachingDeviceInfoService wraps an implementation of it with a
 * time-limited cache.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import io.reactivex.Single

/**
 * Gives the device's current information.
 */
interface DeviceInfoService {
    fun get(): Single<DeviceInfo>
}
