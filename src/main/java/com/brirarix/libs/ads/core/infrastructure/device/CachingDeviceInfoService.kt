/*
 * Puts a time-limited cache in front of another DeviceInfoService. Only successful results are
 * stored, so after a failure the next read calls the delegate again.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import io.reactivex.Single

/**
 * Keeps the delegate's last [DeviceInfo] for ttlMs milliseconds and answers with it meanwhile.
 */
class CachingDeviceInfoService(
    private val delegate: DeviceInfoService,
    private val ttlMs: Long
) : DeviceInfoService {

    @Volatile
    private var cached: Pair<Long, DeviceInfo>? = null

    override fun get(): Single<DeviceInfo> = Single.defer {
        val entry = cached
        // With ttlMs 60000 and an entry stored at time 1000, a read at 50000 reuses the entry. At
        // 61000 the age equals ttlMs, so the delegate is called.
        if (entry != null && System.currentTimeMillis() - entry.first < ttlMs) {
            Single.just(entry.second)
        } else {
            delegate.get().doOnSuccess { cached = Pair(System.currentTimeMillis(), it) }
        }
    }
}
