/*
 * Throwable naming the provider whose ad failed to cache, with that cache result.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.providers.AdCacheResult

class RTBProviderFailedToCache(
  val providerId: String,
  val cacheResult: AdCacheResult
) : Throwable()
