/*
 * Keeps BannerDisposable entries in a Guava cache keyed by banner id. It offers lookup, put,
 * removal and a live map view.
 */
package com.brirarix.libs.ads.core.domain.banner.repository

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit

internal class BannerDisposableRepository {
    /**
     * Entries are dropped 999 hours after their last write, and set restarts that clock for its
     * key.
     */
    private val bannerDisposableCache: Cache<String, BannerDisposable> = CacheBuilder
            .newBuilder()
            .expireAfterWrite(999, TimeUnit.HOURS)
            .build()

    fun get(bannerId: String): BannerDisposable? {
        return bannerDisposableCache.getIfPresent(bannerId)
    }

    fun set(bannerId: String, bannerDisposable: BannerDisposable) {
        bannerDisposableCache.put(bannerId, bannerDisposable)
    }

    fun delete(bannerId: String) {
        bannerDisposableCache.invalidate(bannerId)
    }

    /**
     * Guava returns a live view, so changes made through it or through the cache show up in both.
     */
    fun getAllEntries(): ConcurrentMap<String, BannerDisposable> {
        return bannerDisposableCache.asMap()
    }
}
