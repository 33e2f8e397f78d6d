/*
 * Stores each banner's RefreshBannerState in a Guava loading cache keyed by banner id. Entries are
 * dropped 999 hours after their last write.
 */
package com.brirarix.libs.ads.core.domain.banner.repository

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.brirarix.libs.ads.core.domain.banner.InitialState
import java.util.concurrent.TimeUnit

internal class RefreshBannerStatusRepository {
    private val refreshBannerCache: LoadingCache<String, RefreshBannerState> = CacheBuilder
            .newBuilder()
            .expireAfterWrite(999, TimeUnit.HOURS)
            .build(object : CacheLoader<String, RefreshBannerState>() {
                // Runs on a get miss, so an unknown or deleted id comes back as InitialState with
                // count 0, and that value is cached.
                override fun load(key: String): RefreshBannerState {
                    return RefreshBannerState(
                        refreshBannerStatus = InitialState,
                        count = 0
                    )
                }
            })

    fun get(bannerId: String): RefreshBannerState {
        return refreshBannerCache.get(bannerId)
    }

    fun set(bannerId: String, state: RefreshBannerState) {
        refreshBannerCache.put(bannerId, state)
    }

    fun delete(bannerId: String) {
        refreshBannerCache.invalidate(bannerId)
    }

    fun existsKey(bannerId: String): Boolean {
        // getIfPresent skips the loader, so unlike get, this check never creates an entry.
        return refreshBannerCache.getIfPresent(bannerId) != null
    }
}
