package com.brirarix.libs.ads.core.domain.providers

/**
 * Subclasses fix success, and only AdCacheResultSuccess sets cacheId.
 */
abstract class AdCacheResult(
    val success: Boolean,
    val reason: String? = null,
    val throwable: Throwable? = null,
    val cacheId: String? = null
)
